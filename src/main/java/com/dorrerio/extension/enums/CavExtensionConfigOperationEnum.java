/*
 * Lists three operations; names are lowercase, so valueOf needs lowercase input.
 */
package com.dorrerio.extension.enums;

public enum CavExtensionConfigOperationEnum {
	add, update, delete
}
