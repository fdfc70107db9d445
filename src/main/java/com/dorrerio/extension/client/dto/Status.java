package com.dorrerio.extension.client.dto;

/**
 * Outcome of one send: an HTTP-like code, a short message and a detail text.
 */
public class Status {
  private final int code;
  private final String message;
  private final String detail;

  public Status(int code, String message, String detail) {
    this.code = code;
    this.message = message;
    this.detail = detail;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public String getDetail() {
    return detail;
  }

  @Override
  public String toString() {
    return "Status [code=" + code + ", message=" + message + ", detail=" + detail + "]";
  }
}
