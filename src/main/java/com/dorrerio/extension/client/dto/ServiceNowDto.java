/*
 * Holds one ServiceNow extension config as bean properties: the instance name, user name and
 * password, plus a derived encodedUserPass slot. getExtensionTypeEnum ties the class to the
 * servicenow type and is hidden from Jackson, and toString masks both secret fields.
 */
package com.dorrerio.extension.client.dto;

import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * ServiceNow configuration: the instance and the Basic credentials, which ServiceNowProcessor
 * encodes into encodedUserPass before each send.
 */
public class ServiceNowDto extends ExtensionConfigBaseDto {
  private String instanceName;
  private String userName;
  private String passWord;
  /**
   * Filled from userName and passWord rather than entered directly; a change to either shows up
   * here only after it is encoded again.
   */
  private String encodedUserPass;

  public String getInstanceName() {
    return instanceName;
  }

  public void setInstanceName(String instanceName) {
    this.instanceName = instanceName;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassWord() {
    return passWord;
  }

  public void setPassWord(String passWord) {
    this.passWord = passWord;
  }

  public String getEncodedUserPass() {
    return encodedUserPass;
  }

  public void setEncodedUserPass(String encodedUserPass) {
    this.encodedUserPass = encodedUserPass;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ServiceNowDto [instanceName=");
    builder.append(instanceName);
    builder.append(", userName=");
    builder.append(userName);
    // The password and its encoded form are secrets and are masked
    builder.append(", passWord=");
    builder.append(passWord == null ? null : "****");
    builder.append(", encodedUserPass=");
    // Both secrets print as **** when set and as null when not, so logs show which ones are
    // present.
    builder.append(encodedUserPass == null ? null : "****");
    builder.append("]");
    return builder.toString();
  }

  @JsonIgnore
  @Override
  public Set<ExtensionTypeEnum> getExtensionTypeEnum() {
    return Stream.of(ExtensionTypeEnum.servicenow).collect(Collectors.toSet());
  }
}
