package com.dorrerio.changestream.constants;

/**
 * Stand-in for the change-stream library's module names.
 */
public enum ChangeStreamEnum {
  CAVEXTENSION
}
