package com.dorrerio.accesscontrol.dto;

/**
 * Stand-in for the access-control library's Azure token request; the callers set nothing on it.
 */
public class AzureTokenDto {
}
