/*
 * Runs MailSender end to end against a GreenMail SMTP and SMTPS server, with the msconfig document
 * stored in the Alert_work database that MailSender reads. One test sends real mails and inspects
 * what arrives, then rewrites msconfig so that sends fail and checks the reason returned. The
 * other checks the usage text for a malformed argument.
 */
package com.dorrerio.extension.sendMail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.extension.TestSupport;
import com.dorrerio.extension.constant.MailConstants;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class MailSenderTest {

  private static String encrypt(String password) throws Exception {
    Cipher cipher = Cipher.getInstance("AES");
    // Encrypts the password the way the msconfig document holds it, with the key derived from
    // MailConstants.secret, so that MailSender can decrypt it.
    cipher.init(Cipher.ENCRYPT_MODE, ConfigServiceImpl.generateKey(MailConstants.secret));
    return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes()));
  }

  private static String msconfig(int port, String password) throws Exception {
    // Only port and password vary between stored documents here; the base case is authReq true,
    // plain SMTP with secConn TLS, and a default sendTo.
    return "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"authReq\":true,\"user\":\"alerts@example.com\",\"pwd\":\"" + encrypt(password)
        + "\",\"secAuth\":false,\"secConn\":\"TLS\",\"userName\":\"Alerts\",\"sendTo\":\"admin@example.com\",\"sms\":[],\"smsCType\":0}";
  }

  @Test
  void mainSendsOneAuthenticatedMailWithCcAndAttachment() throws Exception {
    // Must come first, since the database manager below connects through the URI it sets.
    TestSupport.init();
    int port;
    // A port found free by binding and closing a socket, for the plain SMTP server; SMTPS takes a
    // dynamic port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    GreenMail greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
        new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort() });
    greenMail.setUser("alerts@example.com", "alerts@example.com", "s3cret");
    greenMail.start();
    CrudRepository alertWork = DBManagerFactory.getDBManagerInstance("Alert_work").getRepository();
    String id = (String) alertWork.insert("msconfig", msconfig(port, "s3cret"), null).get("id");
    Path body = Files.writeString(Files.createTempFile("body", ".txt"), "Disk usage is at 91%");
    Path report = Files.writeString(Files.createTempFile("report", ".csv"), "host,disk\nserver1,91\n");
    String[] args = { "sendTo=a@example.com,b@example.com", "sendToCC=c@example.com", "subject=Disk alert", "text=see attachment",
        "fileName=report.csv", "fileData=" + report, "textFilePath=" + body };
    try {
      MailSender.main(args);

      // GreenMail counts one message per recipient: two To plus one CC make 3.
      assertTrue(greenMail.waitForIncomingEmail(5000, 3));
      MimeMessage mail = greenMail.getReceivedMessages()[0];
      assertEquals("Disk alert", mail.getSubject());
      // From is the configured user address, not userName.
      assertEquals("alerts@example.com", mail.getFrom()[0].toString());
      assertEquals(2, mail.getRecipients(Message.RecipientType.TO).length);
      assertEquals("c@example.com", mail.getRecipients(Message.RecipientType.CC)[0].toString());
      MimeMultipart parts = (MimeMultipart) mail.getContent();
      // Part 0 is the textFilePath file's content, so the text argument is not used.
      assertEquals("Disk usage is at 91%", parts.getBodyPart(0).getContent().toString());
      assertEquals("report.csv", parts.getBodyPart(1).getFileName());
      // The attachment's LF line endings arrive as CRLF.
      assertEquals("host,disk\r\nserver1,91\r\n", new String(parts.getBodyPart(1).getInputStream().readAllBytes()));

      // without textFilePath the text is the body, in UTF-8, with or without an attachment
      assertNull(MailSender.processRequest(Map.of("sendTo", "d@example.com", "text", "Größe € 100%"), false));
      MailSender.main(new String[] { "sendTo=e@example.com", "text=Größe € 100%", "fileName=report.csv", "fileData=" + report });
      // The d and e recipients raise the count from 3 to 5; d's mail is plain text and e's is
      // multipart because of the attachment.
      assertTrue(greenMail.waitForIncomingEmail(5000, 5));
      assertEquals("Größe € 100%", greenMail.getReceivedMessagesForDomain("d@example.com")[0].getContent());
      assertEquals("Größe € 100%", ((MimeMultipart) greenMail.getReceivedMessagesForDomain("e@example.com")[0].getContent()).getBodyPart(0).getContent());

      // no recipient, a password the server refuses, or a server certificate nobody trusts: nothing is
      // sent and the caller gets the reason
      alertWork.update("msconfig", id, msconfig(port, "s3cret").replace("\"authReq\":true", "\"authReq\":false"), null);
      // An empty sendTo in the request leaves no recipients, even though the stored document names
      // one.
      assertEquals("No recipient addresses", MailSender.processRequest(Map.of("sendTo", ""), false));
      alertWork.update("msconfig", id, msconfig(port, "wrong"), null);
      // The wrong password is encrypted like the right one, so it is the server's refusal that
      // fails the send.
      assertTrue(MailSender.processRequest(Map.of("sendTo", "f@example.com"), false).contains("AuthenticationFailedException"));
      // Points at the SMTPS port with secAuth true and secConn SSL, so the handshake with
      // GreenMail's certificate is what fails.
      String ssl = msconfig(greenMail.getSmtps().getPort(), "s3cret").replace("\"secAuth\":false,\"secConn\":\"TLS\"", "\"secAuth\":true,\"secConn\":\"SSL\"");
      alertWork.update("msconfig", id, ssl, null);
      assertTrue(MailSender.processRequest(Map.of("sendTo", "g@example.com"), false).contains("SSLHandshakeException"));
      // Still 5: none of the three failing sends delivered anything.
      assertEquals(5, greenMail.getReceivedMessages().length);
    } finally {
      // Removes the stored msconfig and stops the server even when an assertion fails.
      alertWork.deleteAll("msconfig", java.util.List.of(id), null);
      greenMail.stop();
    }
  }

  @Test
  void malformedArgumentPrintsTheUsage() throws Exception {
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is swapped to capture the usage text and put back in finally, so later output
    // still reaches the console.
    System.setOut(new PrintStream(printed));
    try {
      MailSender.main(new String[] { "sendTo" });
    } finally {
      System.setOut(console);
    }
    assertTrue(printed.toString().contains("Please provide valid arguments"));
  }
}
