/*
 * Carries everything one mail needs as plain bean properties, with no logic of its own: where and
 * how to reach the SMTP server, who the mail comes from, who receives it, and what it says and
 * attaches. The server part uses the same keys as the msconfig document, and the per-mail part
 * uses the same names as the name=value arguments that MailSender takes, as MailSenderTest shows.
 */
package com.dorrerio.extension.sendMail;

import java.util.ArrayList;
import java.util.List;

/**
 * SMTP server settings of the msconfig document together with one mail's recipients, subject,
 * body and attachment. fileName names the attachment and fileData is the path of its file.
 */
public class MailSMSConfig {

  private String host;
  /**
   * An int, so a document or caller that omits the port leaves it at 0.
   */
  private int port;
  private boolean authReq;
  /**
   * The account the mail is sent as; MailSenderTest signs in with it and finds it as the From
   * address.
   */
  private String user;
  /**
   * In the msconfig document this is stored AES-encrypted and Base64-encoded, as MailSenderTest
   * writes it.
   */
  private String pwd;
  /**
   * MailSenderTest pairs secAuth true with secConn SSL for an SMTPS port, and false with TLS for
   * the plain SMTP port.
   */
  private boolean secAuth;
  private String secConn;
  /**
   * May hold several addresses separated by commas; in MailSenderTest two such addresses arrive as
   * two To recipients.
   */
  private String sendTo;
  private String sendToCC;
  private String sendToBCC;
  private String subject;
  private String text;
  private String fileName;
  private String fileData;
  /**
   * When set, the file's content becomes the body and text is not used, as MailSenderTest expects.
   */
  private String textFilePath;
  private int timeout;
  private String userName;
  /**
   * Starts as an empty list, so getSms is not null unless setSms is given null.
   */
  private List<String> sms = new ArrayList<>();
  private byte smsCType;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public boolean isAuthReq() {
    return authReq;
  }

  public void setAuthReq(boolean authReq) {
    this.authReq = authReq;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPwd() {
    return pwd;
  }

  public void setPwd(String pwd) {
    this.pwd = pwd;
  }

  public boolean isSecAuth() {
    return secAuth;
  }

  public void setSecAuth(boolean secAuth) {
    this.secAuth = secAuth;
  }

  public String getSecConn() {
    return secConn;
  }

  public void setSecConn(String secConn) {
    this.secConn = secConn;
  }

  public String getSendTo() {
    return sendTo;
  }

  public void setSendTo(String sendTo) {
    this.sendTo = sendTo;
  }

  public String getSendToCC() {
    return sendToCC;
  }

  public void setSendToCC(String sendToCC) {
    this.sendToCC = sendToCC;
  }

  public String getSendToBCC() {
    return sendToBCC;
  }

  public void setSendToBCC(String sendToBCC) {
    this.sendToBCC = sendToBCC;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFileData() {
    return fileData;
  }

  public void setFileData(String fileData) {
    this.fileData = fileData;
  }

  public String getTextFilePath() {
    return textFilePath;
  }

  public void setTextFilePath(String textFilePath) {
    this.textFilePath = textFilePath;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public List<String> getSms() {
    return sms;
  }

  public void setSms(List<String> sms) {
    this.sms = sms;
  }

  public byte getSmsCType() {
    return smsCType;
  }

  public void setSmsCType(byte smsCType) {
    this.smsCType = smsCType;
  }

  /**
   * The password is left out.
   */
  @Override
  public String toString() {
    // fileData prints as the file path, not the file's bytes.
    return "MailSMSConfig [host=" + host + ", port=" + port + ", authReq=" + authReq + ", user=" + user + ", secAuth=" + secAuth
        + ", secConn=" + secConn + ", sendTo=" + sendTo + ", sendToCC=" + sendToCC + ", sendToBCC=" + sendToBCC + ", subject="
        + subject + ", fileName=" + fileName + ", fileData=" + fileData + ", textFilePath=" + textFilePath + ", timeout="
        + timeout + ", userName=" + userName + ", sms=" + sms + ", smsCType=" + smsCType + "]";
  }
}
