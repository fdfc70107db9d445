/*
 * Carries one send request: the MailSMSConfig holding the connection and message settings, plus a
 * forgot-password flag that configTestMailSMS uses to word its log and result messages. clientId
 * and appId start as "default" and opType as 0, which MailSender sets to -1.
 */
package com.dorrerio.extension.sendMail;

public class MailSMSConfigRequest {

  private int opType = 0;
  
  private boolean fromForgotPassword;
  private String clientId = "default";
  private String appId = "default";
  /**
   * Stays null until set; a null config makes configTestMailSMS return an error string.
   */
  private MailSMSConfig config = null;

  public MailSMSConfigRequest() {
  }

  public int getOpType() {
    return opType;
  }

  public void setOpType(int opType) {
    this.opType = opType;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public MailSMSConfig getConfig() {
    return config;
  }

  public void setConfig(MailSMSConfig config) {
    this.config = config;
  }
  
  public boolean isFromForgotPassword() {
    return fromForgotPassword;
  }
  public void setFromForgotPassword(boolean fromForgotPassword) {
    this.fromForgotPassword = fromForgotPassword;
  }

  @Override
  public String toString() {
    return "MailSMSConfigRequest [pType=" + opType + ", fromForgotPassword=" + fromForgotPassword + ", clientId=" + clientId + ", appId=" + appId + ", config=" + config + "]";
  }
  
}
