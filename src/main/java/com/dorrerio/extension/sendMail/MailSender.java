/*
 * Command-line and programmatic entry for sending a mail with the SMTP settings stored in the
 * "msconfig" record of the Alert_work database. main turns key=value arguments into a map.
 * processRequest builds a request from the stored record, lays the map's text, recipients, subject
 * and attachment fields over it, and sends it as HTML through ConfigServiceImpl.configTestMailSMS.
 * A lookup or parse failure leaves the config null, and the sender reports that as an error
 * string.
 */
package com.dorrerio.extension.sendMail;

import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MailSender {

  private static final Logger log = LogManager.getLogger(MailSender.class);  

  public static void main(String[] args) throws Exception {
    
    log.fatal("application start with {} args", args.length);
    try{
      Map<String, Object> argumentMap = new HashMap<String, Object>();
      
      // At most nine key=value arguments are accepted.
      if (args == null || args.length > 9) { // args is null or args length not valid
        System.out.println("Please provide valid arguments in UTF-8 ENCODED Format"
            + "i.e: controllerName=<Controller_Name> sendTo=<Recipient Emails with comma separator> subject=<Mail Subject> text=<Mail Body Content>");
        return;
      }
      
      for(int i=0; i< args.length; i++){
        
        // The split is at the first '=', so "subject=a=b" gives key "subject" and value "a=b". An
        // argument without '=' makes indexOf return -1, and substring throws, so the catch prints
        // the usage text. For a repeated key the later value wins.
        String key = args[i].substring(0, args[i].indexOf("="));
        String value = args[i].substring(args[i].indexOf("=")+1, args[i].length());
        
        if(key != null && value != null){
          argumentMap.put(key, value);
        }     
      } 

      // main discards the result string.
      processRequest(argumentMap, false);
    }
    catch(Exception e){
      System.out.println("Please provide valid arguments in UTF-8 ENCODED Format"
          + "i.e: controllerName=<Controller_Name> sendTo=<Recipient Emails with comma separator> subject=<Mail Subject> text=<Mail Body Content>");
    }
  }

  /**
   * Returns null when the mail went to every recipient, else the reason it did not.
   */
  public static String processRequest(Map<String, Object> argumentMap, boolean fromForgotPassword){
    
    ConfigServiceImpl configServiceImpl = new ConfigServiceImpl();
    
    return configServiceImpl.configTestMailSMS(getMailSMSConfigRequest(argumentMap, fromForgotPassword), true);
  }
  
  private static MailSMSConfigRequest getMailSMSConfigRequest(Map<String, Object> argumentMap, boolean fromForgotPassword) {

    MailSMSConfigRequest mailSMSConfigRequest = new MailSMSConfigRequest();
    mailSMSConfigRequest.setOpType(-1);
    mailSMSConfigRequest.setFromForgotPassword(fromForgotPassword);
    
    MailSMSConfig mailSmsConfig = null;

    try {
      
      log.fatal("mapp:{} ", argumentMap.toString());

      // Only the first element of the returned records is used.
      JSONArray prevDocument = DBManagerFactory.getDBManagerInstance("Alert_work").getRepository().find("msconfig", "Alert_work");
      log.debug("prevDocument: {}", prevDocument);

      if (prevDocument != null && prevDocument.size() > 0) {
        mailSmsConfig = getMailSMSConfigFromObject(prevDocument);

        // Both the two-character sequence backslash-n and real newlines become <br>, and tabs
        // become eight &nbsp;. So "a\nb" typed as backslash-n on the command line becomes
        // "a<br>b".
        String bodyText = (String) argumentMap.get("text");
        if (bodyText != null) {
          if (bodyText.indexOf("\\n") > -1) {
            bodyText = bodyText.replace("\\n", "<br>");
          }
          if (bodyText.indexOf("\n") > -1) {
            bodyText = bodyText.replace("\n", "<br>");
          }
          if (bodyText.indexOf("\t") > -1) {
            bodyText = bodyText.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
          }
          if (bodyText.indexOf("\\t") > -1) {
            bodyText = bodyText.replace("\\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
          }
          
          mailSmsConfig.setText(bodyText);
        }
        // sendTo replaces the stored one only when given. The subject is always set, so a missing
        // subject becomes null and configTestMailSMS uses its default.
        if (argumentMap.get("sendTo") != null)
          mailSmsConfig.setSendTo((String) argumentMap.get("sendTo"));
        mailSmsConfig.setSubject((String) argumentMap.get("subject"));
        
        String sendToCC = (String) argumentMap.get("sendToCC");
        if (sendToCC != null)
          mailSmsConfig.setSendToCC(sendToCC);
        
        String sendToBCC = (String) argumentMap.get("sendToBCC");
        if (sendToBCC != null)
          mailSmsConfig.setSendToBCC(sendToBCC);
        
        if (argumentMap.get("fileName") != null)
          mailSmsConfig.setFileName((String) argumentMap.get("fileName"));
        
        if (argumentMap.get("fileData") != null)
          mailSmsConfig.setFileData((String) argumentMap.get("fileData"));
        
        if (argumentMap.get("textFilePath") != null)
          mailSmsConfig.setTextFilePath((String) argumentMap.get("textFilePath"));
      }
      
      // Null when no record exists or parsing failed.
      mailSMSConfigRequest.setConfig(mailSmsConfig);      
    } catch (Exception e) {
      log.error("Error while update MailSMSConfigRequest: ", e);
    }
    log.debug("mailSMSConfigRequest: {}", mailSMSConfigRequest);
    return mailSMSConfigRequest;
  }

  /**
   * Each field is read by name; a missing required field makes toString throw, and the result is
   * null. port and smsCType go through Float parsing and rounding, so a stored "587.0" gives 587.
   * The sms array is optional.
   */
  private static MailSMSConfig getMailSMSConfigFromObject(JSONArray prevDocument) {
    
    try {
      JSONParser parser = new JSONParser();

      // The record is re-parsed from its JSON text into a JSONObject.
      JSONObject documentObject = (JSONObject) parser.parse(prevDocument.get(0).toString());
      MailSMSConfig mailSMSConfig = new MailSMSConfig();
      mailSMSConfig.setAuthReq(Boolean.parseBoolean(documentObject.get("authReq").toString()));
      mailSMSConfig.setHost(documentObject.get("host").toString());
      mailSMSConfig.setPort(Math.round(Float.parseFloat(documentObject.get("port").toString())));
      mailSMSConfig.setPwd(documentObject.get("pwd").toString());
      mailSMSConfig.setSecAuth(Boolean.parseBoolean(documentObject.get("secAuth").toString()));
      mailSMSConfig.setSecConn(documentObject.get("secConn").toString());
      mailSMSConfig.setUser(documentObject.get("user").toString());
      mailSMSConfig.setUserName(documentObject.get("userName").toString());
      mailSMSConfig.setSendTo(documentObject.get("sendTo").toString());

      JSONArray jsonArray = (JSONArray) documentObject.get("sms");

      if (jsonArray != null && jsonArray.size() > 0) {
        for (int i = 0; i < jsonArray.size(); i++) {
          mailSMSConfig.getSms().add(jsonArray.get(i).toString());
        }
      }

      mailSMSConfig.setSmsCType((byte) Math.round(Float.parseFloat(documentObject.get("smsCType").toString())));
      return mailSMSConfig;

    } catch (Exception e) {
      log.error("Error in JSON parsing of  Public Private EncryptionKey Object of token collection", e);
      return null;
    }
  }
}
