package com.dorrerio.extension.client.dto;

import java.util.List;

/**
 * What a send reports back: its status and, for some types, the service's reply.
 */
public class ExtensionConfigResponse<T> {
  private Status status;
  private List<T> data;

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public List<T> getData() {
    return data;
  }

  public void setData(List<T> data) {
    this.data = data;
  }

  @Override
  public String toString() {
    return "ExtensionConfigResponse [status=" + status + ", data=" + data + "]";
  }
}
