/*
 * JUnit tests that drive SendMail, through its command line and through its setters and settings
 * map, against a GreenMail SMTP server that the rule starts fresh for each test, then inspect what
 * arrived. Console output is checked by swapping System.out inside printed. The tests share
 * JVM-wide system properties: the SMTP port set once before any test, and test.send, which one
 * test sets and clears. They also cover BeanUtility's Thai mapping and Version's printed notes.
 */
package com.fs.dev.mail;

import static org.junit.Assert.*;

import com.fs.bean.util.BeanUtility;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class SendMailTest {
  @Rule
  public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

  @BeforeClass
  public static void pointAtGreenMail() {
    // The tests pass only host names and never a port, so this property carries GreenMail's test
    // SMTP port for every test in the class.
    System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
  }

  private interface Job {
    void run() throws Exception;
  }

  /**
   * Runs the job with System.out redirected to a buffer with autoflush, then returns the buffer
   * decoded with the platform charset.
   */
  private static String printed(Job job) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      job.run();
    } finally {
      // Restoring in finally keeps a failing job from leaving System.out captured for later tests.
      System.setOut(out);
    }
    return buf.toString();
  }

  private static String body(MimeMessage message) throws Exception {
    return GreenMailUtil.getBody(((MimeMultipart) message.getContent()).getBodyPart(0));
  }

  @Test
  public void sendsOneMailFromTheCommandLine() throws Exception {
    Path file = Files.createTempFile("note", ".txt");
    Files.write(file, "hello".getBytes());
    SendMail.main(new String[] {"-h", "localhost", "-f", "me@example.com", "-t", "a@example.com,b@example.com",
        "-s", "Hello", "-m", "Hi there", "-a", file.toString()});
    // GreenMail keeps one copy per recipient, so two addresses in -t give two received messages.
    assertTrue(greenMail.waitForIncomingEmail(5000, 2));

    MimeMessage[] received = greenMail.getReceivedMessages();
    assertEquals(2, received.length);
    // Both addresses appear in the TO header of each copy.
    assertEquals(2, received[0].getRecipients(Message.RecipientType.TO).length);
    assertEquals("Hello", received[0].getSubject());
    MimeMultipart parts = (MimeMultipart) received[0].getContent();
    assertEquals("<BR><P>Hi there<BR>", GreenMailUtil.getBody(parts.getBodyPart(0)));
    assertTrue(parts.getBodyPart(0).getContentType().contains("TIS-620"));
    assertEquals(file.getFileName().toString(), parts.getBodyPart(1).getFileName());
    assertTrue(parts.getBodyPart(1).getContentType().startsWith("application/octet-stream"));
    assertEquals("hello", GreenMailUtil.getBody(parts.getBodyPart(1)));
  }

  @Test
  public void logsInWithUserAndPassword() throws Exception {
    greenMail.setUser("u@example.com", "u", "p");
    SendMail mail = new SendMail();
    // The wrong password must fail first. mail.debug makes JavaMail print the SMTP dialogue to
    // System.out, which is what printed captures below.
    mail.obtain(java.util.Map.of("MAIL_SERVER", "localhost", "MAIL_FROM", "me@example.com", "MAIL_TO", "a@example.com",
        "MAIL_USER", "u", "MAIL_PASSWORD", "wrong", "mail.debug", "true"));
    try {
      mail.send("M");
      fail();
    } catch (javax.mail.AuthenticationFailedException e) {
    }
    mail.setPassword("p");
    // A QUIT line in the transcript shows the session ran to its end once the right password is
    // set.
    assertTrue(printed(() -> mail.send("M")).contains("\nQUIT"));
    assertTrue(greenMail.waitForIncomingEmail(5000, 1));
  }

  @Test
  public void retriesUpToThreeRounds() throws Exception {
    // With test.send at "1", the output must name round #3 but not round #4, and three messages
    // must arrive.
    System.setProperty("test.send", "1");
    String out;
    try {
      out = printed(() -> SendMail.main(new String[] {"-h", "localhost", "-f", "me@example.com",
          "-t", "a@example.com", "-s", "S", "-m", "M", "-run"}));
    } finally {
      // Cleared in finally so later tests don't see the property even if the send throws.
      System.clearProperty("test.send");
    }
    assertTrue(out.contains("round #3"));
    assertFalse(out.contains("round #4"));
    assertTrue(greenMail.waitForIncomingEmail(5000, 3));
    assertEquals(3, greenMail.getReceivedMessages().length);
  }

  @Test
  public void printsUsageWithoutArguments() throws Exception {
    String out = printed(() -> SendMail.main(new String[0]));
    assertTrue(out.startsWith("USAGE : class com.fs.dev.mail.SendMail"));
    assertTrue(out.contains("\t-xp\tproxy password"));
  }

  @Test
  public void takesSettingsFromAMapOnItsOwnThread() throws Exception {
    java.util.Map map = new java.util.HashMap();
    map.put("MAIL_SERVER", "localhost");
    map.put("MAIL_FROM", "me@example.com");
    map.put("MAIL_TO", "to@example.com");
    map.put("MAIL_CC", "cc@example.com");
    map.put("MAIL_BCC", "bcc@example.com");
    map.put("MAIL_SUBJECT", "Mapped");
    map.put("MAIL_BODY", "Dear ${NAME}");
    map.put("MAIL_DISCLAIMER", "No warranty");
    map.put("NAME", "Ann");
    SendMail mail = new SendMail();
    mail.obtain(map);
    // Besides the MAIL_ keys, the map supplies NAME for the ${...} variables, while ITEM is
    // absent, so translateVariables leaves ${ITEM} as written.
    mail.setProperties(map);
    mail.setMessage("Your ${ITEM} for ${NAME}");
    mail.start();
    // Waits for the mail thread to finish before looking for messages.
    mail.join();
    // TO, CC and BCC give three recipients and so three stored messages.
    assertTrue(greenMail.waitForIncomingEmail(5000, 3));

    MimeMessage[] received = greenMail.getReceivedMessages();
    assertEquals(3, received.length);
    assertEquals("cc@example.com", received[0].getRecipients(Message.RecipientType.CC)[0].toString());
    assertEquals("Mapped", received[0].getSubject());
    // The body must read MAIL_BODY with NAME filled in, then the disclaimer, then the message.
    assertEquals("<P>Dear Ann<P>No warranty<BR><P>Your ${ITEM} for Ann<BR>", body(received[0]));
  }

  @Test
  public void turnsNativeThaiIntoThai() throws Exception {
    String nativeText = "\u00CA\u00C7\u00D1\u00CA\u00B4\u00D5";
    SendMail.main(new String[] {"-h", "localhost", "-f", "me@example.com", "-t", "a@example.com",
        "-s", nativeText, "-m", nativeText});
    assertTrue(greenMail.waitForIncomingEmail(5000, 1));

    MimeMessage received = greenMail.getReceivedMessages()[0];
    assertEquals("สวัสดี", received.getSubject());
    assertEquals("<BR><P>สวัสดี<BR>", ((MimeMultipart) received.getContent()).getBodyPart(0).getContent());
  }

  @Test
  public void mapsOnlyTheThaiRange() {
    // The chars just outside 0xA1-0xFB stay: 0xA0 and 0xFC pass through unchanged, while
    // 0xA1+0x0D60 gives 0x0E01 and 0xFB gives 0x0E5B.
    assertEquals("\u00A0\u0E01\u0E5B\u00FCa", BeanUtility.nativeToUnicode("\u00A0\u00A1\u00FB\u00FCa"));
    assertNull(BeanUtility.nativeToUnicode(null));
  }

  @Test
  public void logsInToTheProxyWithProxyUserAndPassword() throws Exception {
    // Port 0 lets the OS choose a free port, which is passed to -px below.
    try (ServerSocket proxy = new ServerSocket(0)) {
      String[] login = new String[2];
      Thread reader = new Thread(() -> {
        try (Socket client = proxy.accept()) {
          DataInputStream in = new DataInputStream(client.getInputStream());
          // Acts as a SOCKS5 proxy just far enough to capture the login: it skips the greeting's
          // version byte, reads the method count and then that many method bytes.
          in.readByte();
          in.readFully(new byte[in.readByte()]);
          // Replies with SOCKS version 5 and method 2, username/password, which makes the client
          // send its credentials next.
          client.getOutputStream().write(new byte[] {5, 2});
          // Skips the sub-negotiation version byte. The user and password then each follow as a
          // length byte plus that many bytes.
          in.readByte();
          byte[] user = new byte[in.readByte()];
          in.readFully(user);
          byte[] password = new byte[in.readByte()];
          in.readFully(password);
          login[0] = new String(user);
          login[1] = new String(password);
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
      reader.start();
      SendMail.main(new String[] {"-h", "localhost", "-f", "me@example.com", "-t", "a@example.com", "-s", "S",
          "-m", "M", "-hx", "localhost", "-px", String.valueOf(proxy.getLocalPort()), "-xu", "pu", "-xp", "pp"});
      // The timeout keeps the test from hanging if no connection comes. After the join, login
      // holds whatever the reader thread stored.
      reader.join(5000);
      assertEquals("pu", login[0]);
      assertEquals("pp", login[1]);
    }
  }

  @Test
  public void printsTheChangeNotesAndRevision() throws Exception {
    String out = printed(() -> Version.main(new String[0]));
    assertTrue(out.startsWith("FS-20170620-090500 : Start version definition."));
    assertTrue(out.contains("class com.fs.dev.mail.Version=$Revision: FS-20170620-090500 $"));
  }

  @Test
  public void sendsNothingOnMistakes() throws Exception {
    SendMail mail = new SendMail();
    mail.setTo("a@example.com");
    try {
      mail.send("M");
      fail();
    } catch (Exception e) {
      // With no host set, send must throw with exactly this message.
      assertEquals("Host is undefined", e.getMessage());
    }
    mail.setHost("localhost");
    mail.send();
    SendMail.main(new String[] {"-h", "localhost", "-f", "me@example.com", "-t", "a@example.com", "-s", "S",
        "-m", "M", "-px", "abc"});
    assertTrue(greenMail.waitForIncomingEmail(5000, 1));
    // The setHost send(), the run with a non-numeric proxy port and the earlier failed attempt
    // must together deliver exactly one message.
    assertEquals(1, greenMail.getReceivedMessages().length);
  }
}
