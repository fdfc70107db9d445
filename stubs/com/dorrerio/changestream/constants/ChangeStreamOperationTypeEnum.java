package com.dorrerio.changestream.constants;

/**
 * Stand-in for the change-stream library's operation names; each equals the driver's
 * OperationType value.
 */
public enum ChangeStreamOperationTypeEnum {
  insert, update, replace
}
