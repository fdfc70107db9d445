/*
 * Builds one mail from a MailSMSConfig and sends it over SMTP with JavaMail, turning any failure
 * into a message string for the caller. configTestMailSMS reads the SMTP timeout through
 * getIntValue. That call loads config.ini on first use through loadConfigFile, which finds the
 * file via pathToSys and the cached path from getWorkPath. The stored password is decrypted with
 * AES by decodedPassPhase and generateKey, then used by the Session authenticator and, when
 * authentication is required, by an explicit transport connect. Attachments are built into a
 * multipart body with getFileData and multipleAttachmentInMail, and the static configProp and
 * workPath are shared by all instances and filled on first use.
 */
package com.dorrerio.extension.sendMail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.Key;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.dorrerio.extension.constant.MailConstants;

public class ConfigServiceImpl {
	 private static final Logger log = LogManager.getLogger(ConfigServiceImpl.class);
  /**
   * Stays null until the first getIntValue call, after which loadConfigFile fills it and it is
   * reused.
   */
  public   static Properties configProp  = null;
  /**
   * When this is empty, loadConfigFile skips reading the file and keeps or creates an empty
   * Properties.
   */
  public static String logFilePrefix = "gui";
	/**
	 * Once set by getWorkPath it is returned as is on every later call.
	 */
	static String workPath = null;
public ConfigServiceImpl() {
  
}

 
/*
 * Handle Action For Test Mail SMS. Returns null when the mail went to every recipient, else the
 * reason it did not.
 */
public String configTestMailSMS(MailSMSConfigRequest mailSMSConfigRequest, boolean isHTML) {
  try {
    // getConfig is null when MailSender found no stored settings; the NullPointerException from
    // the next line then lands in the generic catch and comes back as text.
    MailSMSConfig mailSmsConfig = mailSMSConfigRequest.getConfig();
 
    // Milliseconds, 30000 when config.ini has no mail.smtp.timeout; a non-numeric value throws
    // NumberFormatException, which the final catch returns as an error string.
    mailSmsConfig.setTimeout(Integer.parseInt(getIntValue("mail.smtp.timeout", "30000")));
    Properties props = new Properties();
    props.setProperty("mail.smtp.host", mailSmsConfig.getHost());

    props.put("mail.smtp.socketFactory.port", mailSmsConfig.getPort());
    props.put("mail.smtp.auth", mailSmsConfig.isAuthReq());
    props.put("mail.smtp.port", mailSmsConfig.getPort());
    props.put("mail.smtp.user", mailSmsConfig.getUser());
    // mail.smtp.localhost is the name sent in the HELO/EHLO greeting; here it is set to the server
    // host.
    props.setProperty("mail.smtp.localhost", mailSmsConfig.getHost());
    props.put("mail.transport.protocol", "smtp"); 
    // With sendpartial the send goes on past invalid addresses and reports them in a
    // SendFailedException, which the first catch turns into a partial-success message.
    props.put("mail.smtp.sendpartial", true);
    props.put("mail.smtp.connectiontimeout", mailSmsConfig.getTimeout());
    props.put("mail.smtp.timeout",          mailSmsConfig.getTimeout());
    
    /** Add secure connection type */
    if(mailSmsConfig.isSecAuth()){
      if (mailSmsConfig.getSecConn().equals(MailConstants.SSL_STR)) {
        props.put("mail.smtp.ssl.enable", "true");
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      } else if (mailSmsConfig.getSecConn().equals(MailConstants.TLS_IF_AVAIL_STR)){
        props.put("mail.smtp.starttls.enable", "true");
      } else if (mailSmsConfig.getSecConn().equals(MailConstants.TLS_STR)) {
        props.put("mail.smtp.starttls.required", "true");
      }  
    }
 
    // Any decryption failure gives null, so pwd may be null from here on.
    String pwd = decodedPassPhase(mailSmsConfig.getPwd(),MailConstants.secret);
    Session session = Session.getInstance(props, new Authenticator() {
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(mailSmsConfig.getUser(), pwd);
      }
    });
    MimeMessage message = new javax.mail.internet.MimeMessage(session);
    // The configured user is both the login name and the From address.
    message.setFrom(new InternetAddress(mailSmsConfig.getUser()));
    // sendTo may hold several comma-separated addresses, which InternetAddress.parse splits.
    message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(mailSmsConfig.getSendTo()));
    if(mailSmsConfig.getSendToCC() != null)
      message.addRecipients(Message.RecipientType.CC, InternetAddress.parse(mailSmsConfig.getSendToCC()));
    if(mailSmsConfig.getSendToBCC() != null) 
      message.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(mailSmsConfig.getSendToBCC()));

    if(mailSmsConfig.getSubject() != null)
      message.setSubject(mailSmsConfig.getSubject());
    else
      message.setSubject("Test mail from Exampleco....");

    // isHTML picks UTF-8 HTML content; otherwise the text goes in as plain text.
    if(mailSmsConfig.getText() != null) {
      if(isHTML)
        message.setContent(mailSmsConfig.getText(), "text/html; charset=UTF-8");
      else
        message.setText(mailSmsConfig.getText());
    } else {
      message.setText("Test Mail");
    }
    
    log.fatal("fileName: {}, fileData: {}, textFilePath: {}" , mailSmsConfig.getFileName() , mailSmsConfig.getFileData(),mailSmsConfig.getTextFilePath());
    
   // A non-empty fileName replaces the content set above with a multipart. The first part is the
   // text file at textFilePath when one is given, else the text as HTML. fileData is the path of
   // the file to attach, and fileName is the name the recipient sees.
   if (mailSmsConfig.getFileName() != null && !mailSmsConfig.getFileName().equals("")) { 
     MimeBodyPart messageBody = new MimeBodyPart();
     if(mailSmsConfig.getTextFilePath() != null && !mailSmsConfig.getTextFilePath().equals(""))
       messageBody.setText(getFileData(mailSmsConfig.getTextFilePath()));
     else  
      messageBody.setContent(mailSmsConfig.getText(), "text/html; charset=UTF-8");
    
     MimeMultipart multipart = new MimeMultipart();
     multipart.addBodyPart(messageBody);
     File file = new File(mailSmsConfig.getFileData());
     MimeBodyPart messageAttachment = multipleAttachmentInMail(mailSmsConfig.getFileName(), file);
     multipart.addBodyPart(messageAttachment);
     message.setContent(multipart); 
  }

    // Send through an authenticated transport if authentication is required
    if(mailSmsConfig.isAuthReq()){
      log.info("Going to create transport object and send mail.");
      Transport transport = session.getTransport("smtp");
      transport.connect(mailSmsConfig.getHost(),mailSmsConfig.getPort(),mailSmsConfig.getUser(), pwd);
      message.saveChanges();
      transport.sendMessage(message, message.getAllRecipients());
      transport.close();
    } else
      Transport.send(message);
    
   if(mailSMSConfigRequest.isFromForgotPassword())
    log.info("Forgot Password Link is successfully sent to the mail ID :- " + mailSmsConfig.getSendTo());
   else
    log.info("Test Mail/SMS successfully sent");
   // null means every recipient was accepted.
   return null;

  } catch (SendFailedException e) {
   
    log.error("e: {}" , e);
    
    String exception  = "";
    Throwable cause =  e.getCause();
    // One cause is taken from the chain per invalid address, dropping the first four characters of
    // each message. Three causes A, B, C give "A , B and C respectively", two give "A and B
    // respectively", and one gives "A respectively". Once the chain runs out, the remaining
    // addresses add nothing.
    for(int i=0; e.getInvalidAddresses() != null && i<e.getInvalidAddresses().length; i++){
      if(cause != null){
        if(i==e.getInvalidAddresses().length-1){
          if(exception.length()==0)
            exception += cause.getMessage().substring(4) + " respectively";
          else
          exception += " and "+ cause.getMessage().substring(4)+ " respectively";
        }
        else if(i==e.getInvalidAddresses().length-2)
          exception += cause.getMessage().substring(4);
        else
          exception += cause.getMessage().substring(4)+" , ";
        cause = cause.getCause();
      }
    }
   log.error("eCause: {}" , e.getCause() != null ? e.getCause().getMessage() : null);
   log.error("invalid address: {}" , Arrays.toString(e.getInvalidAddresses()));
   log.error("validSent: {}" , Arrays.toString(e.getValidSentAddresses()));
    
    // A success part lists the addresses that got the mail and a failure part lists the invalid
    // ones with the reasons, worded differently for the forgot-password flow.
    String responseMsg = "";
    if(e.getValidSentAddresses() != null && e.getValidSentAddresses().length > 0){
      if(mailSMSConfigRequest.isFromForgotPassword())
      responseMsg = "Forgot Password Link is successfully sent to the mail ID :-" + Arrays.toString(e.getValidSentAddresses()) + ".";
      else
      responseMsg = "Test mail was successfully sent to" + Arrays.toString(e.getValidSentAddresses()) + ". ";
    }
    
    if(e.getInvalidAddresses() != null && e.getInvalidAddresses().length > 0){
      if(responseMsg.length() == 0){
        if(mailSMSConfigRequest.isFromForgotPassword())
          responseMsg = "Unable to send Forgot Password Link to the user mail ID:-" + Arrays.toString(e.getInvalidAddresses()) + " due to some exception(s) -" + exception;
        else
        responseMsg = "Unable to send test mail/sms to the following recipient(s): "+ Arrays.toString(e.getInvalidAddresses()) + " due to these exception(s) -" + exception;
      }
      else{
        if(mailSMSConfigRequest.isFromForgotPassword())
          responseMsg += "But unable to send Forgot Password Link mail to the following mail ID :-" + Arrays.toString(e.getInvalidAddresses()) + " due to some exception(s) -" + exception;
        else
        responseMsg += "But unable to send test mail to the following recipient(s): "+ Arrays.toString(e.getInvalidAddresses()) + " due to these exception(s) -" + exception;
      }
    }
    
   log.info("response -- {}",responseMsg);
   // With neither list filled, the exception's own message is returned.
   return responseMsg.isEmpty() ? e.getMessage() : responseMsg;
  } catch (MessagingException e) {
   log.error("MessagingException: {}" , e);
   return "Unable to send test mail/sms due to exception - " + e;
  } catch (Exception e) {
   log.error("e: {}" , e);
   return "Unable to send test mail/sms due to exception - " + e;
  }
}




    
    //generating Key.
   public static Key generateKey(String secretKey) throws Exception {
	  // Decod base64 to byte
      byte[] decoded = Base64.getDecoder().decode(secretKey.getBytes());
      Key key = new SecretKeySpec(decoded, "AES");
      return key;
    }
    
    //Decode the password which stored in DB
   public static String decodedPassPhase(String encodedPass, String secretKey) {
	   try {
          Key key = generateKey(secretKey);
          Cipher cipher = Cipher.getInstance("AES");
          cipher.init(Cipher.DECRYPT_MODE, key);
          return new String(cipher.doFinal(Base64.getDecoder().decode(encodedPass)));
        } catch (Exception e) {
          return null;
        }
    }
    
    /*
     * Get File Data
     */
   public static String getFileData(String filePath){
      String data="";
      try{
        System.out.println("File path "+ filePath);
        File file = new File(filePath);

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
          String st;
          while ((st = br.readLine()) != null){
            data = data+ "\n" + st;
          }
        }
      }
      catch(Exception e){
    	  log.error("e: {}",e);
      }
      return data.trim(); 
    }
    
    /*
     * Mail Attachment
     */
   public MimeBodyPart multipleAttachmentInMail(String filename, File file){
      try{
        MimeBodyPart messageAttachment = new MimeBodyPart();
        
        // Create our DataSource and hook up with DataHandler
        DataSource source = new FileDataSource(file);
        messageAttachment.setDataHandler(new DataHandler(source));
        messageAttachment.setFileName(filename);
       return messageAttachment;
      }
      catch(Exception e){
       log.error("Exception in mail attachment ={}",e);
       return null;
      }
    }
    
    /*
     * Get Int Value
     */
	public  static String getIntValue(String key, String DefaultValue) {

		if(configProp == null)
		  loadConfigFile();

		String value  = configProp.getProperty(key);
		if(value == null)
		  value = DefaultValue;
			return value.trim();
	}
	
	/*
     * Load Config file
     */
  public static void loadConfigFile() {
    try {
      if(logFilePrefix.equals("")){
        if(configProp == null){
          configProp = new Properties(); 
        }
        return;
      }
      
      configProp = new Properties();
      String configPath = pathToSys() + "config.ini";
     
      File configFile = new File(configPath);
      try (FileInputStream in = new FileInputStream(configFile)) {
        configProp.load(in);
      }

    }
    catch (Exception e) {
      System.out.println("Exception in loadConfigFile() - " + e);
    }
  }
  
  public static String pathToSys() {
		return getWorkPath()+"/webapps/sys/";
	}
	
  /*
   * Get work path 
   */
	public static String getWorkPath(){
	  try{
		if(workPath != null){
			return workPath;

		} else {		
			String osname = System.getProperty("os.name").trim().toLowerCase();
			workPath = System.getProperty("NS_WDIR");
			if (workPath == null) {
			  workPath = System.getenv("NS_WDIR");  
			  if (workPath != null) {
			    return workPath;
			  } else {
			    if(osname.startsWith("win")) {
		        workPath = "C:/home/exampleco/work";
		      } else {
		        workPath = "/home/exampleco/work";
		      }
			}
		}
	  }
		return workPath; 
	  } catch(Exception e) {
	    return workPath;
	  }
	}
  
}
