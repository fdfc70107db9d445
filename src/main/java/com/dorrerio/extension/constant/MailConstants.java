/*
 * Shared constants for the mail code: secure-connection choices as byte codes and as display
 * strings, the Base64 AES key string used to decrypt stored passwords, default placeholder values
 * and SMS carrier type codes.
 */
package com.dorrerio.extension.constant;

public class MailConstants {
  
  //Secure Authentication
  public static final byte     TLS_IF_AVAIL      =  0;
  public static final byte     TLS               =  1;
  public static final byte     SSL               =  2;
  
  /**
   * ConfigServiceImpl compares the stored secConn value with these strings, not with the byte
   * codes, to pick SSL or STARTTLS settings.
   */
  public static final String  TLS_IF_AVAIL_STR   =  "TLS, if Available";
  public static final String  TLS_STR            =  "TLS";
  public static final String  SSL_STR            =  "SSL";
  public static final String secret = "bXCbfYMeKQJipGWtt4safG==";
  
  public static final int EXTERNAL_ALERT_CLEAR_TIME = 30;
  
  public static final String DEFAULT_STRING_VAL = "NA";
  public static final int DEFAULT_INT_VAL = -50;
  public static final String DEFAULT_USER_NAME = "Netstorm";
  
  //SMS Carrier Type
  public static final byte     STD_SMS_CARRIER         =  0;
  public static final byte     CUSTOM_SMS_CARRIER      =  1;
}
