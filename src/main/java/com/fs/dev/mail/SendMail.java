/*
 * Builds and sends an HTML email with optional file attachments through JavaMail, configured by
 * setters, by a key map passed to obtain, or by command-line flags in main. send merges session
 * properties from the obtained map, then system properties, then the host and SOCKS proxy keys. It
 * then assembles a multipart message whose first part holds the body, disclaimer and message text
 * with variables substituted, and delivers it over a Transport. run repeats send up to the
 * retrying count until one attempt completes without an exception, so a started instance delivers
 * in the background. Settings live in instance fields and must be set before send or start, but
 * the proxy authenticator is installed JVM-wide.
 */
package com.fs.dev.mail;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.misc.SimpleAuthenticator;

import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendMail extends Thread implements java.io.Serializable {
  /**
   * Copy of the map given to obtain; its entries seed the session properties in send, where system
   * properties with the same keys overwrite them.
   */
  private java.util.Map mailmap = null;
  private String host = null;
  private String from = null;
  private String to = null;
  private String cc = null;
  private String bcc = null;
  private String msg = null;
  private String subject = null;
  private String user = null;
  private String password = null;
  private String protocol = null;
  private String body = null;
  private String disclaimer = null;
  /**
   * Content type of the first body part; its charset decides how the HTML text is encoded.
   */
  private String contentType = "text/html;charset=TIS-620";
  /**
   * Charset passed to setSubject when the subject header is encoded.
   */
  private String subjectEncoding = "TIS-620";

  // variables substituted into body, disclaimer and message
  private java.util.Map properties = null;
  /**
   * Files queued by attachFile; null until the first attachment.
   */
  private Vector fileList = null;

  private String proxyHost = null;
  /**
   * A value of zero or below leaves the SOCKS port property unset.
   */
  private int proxyPort = 0;
  private String proxyUser = null;
  private String proxyPassword = null;
  /**
   * Upper bound on attempts in run; zero or a negative value means run makes no attempt at all.
   */
  private int retrying = 3;

  public SendMail(){
    super("SendMail");
  }

  /**
   * Each flag takes the next argument as its value and silently ignores a flag with nothing after
   * it; the value is then also scanned as a possible flag, so a value spelled like a flag is read
   * as one too.
   */
  public static void main(String[] arg){
    try {
      if (arg.length > 0) {
        boolean mark = false;
        SendMail mail = new SendMail();
        for (int i = 0, isz = arg.length; i < isz; ++i) {
          String para = arg[i];
          if (para.equalsIgnoreCase("-h")) {
            if (arg.length > i + 1) {
              mail.setHost(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-f")) {
            if (arg.length > i + 1) {
              mail.setFrom(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-t")) {
            if (arg.length > i + 1) {
              mail.setTo(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-m")) {
            if (arg.length > i + 1) {
              mail.setMessage(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-s")) {
            if (arg.length > i + 1) {
              mail.setSubject(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-u")) {
            if (arg.length > i + 1) {
              mail.setUser(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-p")) {
            if (arg.length > i + 1) {
              mail.setPassword(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-c")) {
            if (arg.length > i + 1) {
              mail.setProtocol(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-a")) {
            if (arg.length > i + 1) {
              mail.attachFile(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-hx")) {
            if (arg.length > i + 1) {
              mail.setProxyHost(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-px")) {
            if (arg.length > i + 1) {
              try{
                // A non-numeric port is logged and leaves the port unchanged, so parsing
                // continues.
                mail.setProxyPort( Integer.parseInt(arg[i + 1]) );
              }catch(Exception e){
                Trace.error(null, e);
              }
            }
          } else if (para.equalsIgnoreCase("-xu")) {
            if (arg.length > i + 1) {
              mail.setProxyUser(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-xp")) {
            if (arg.length > i + 1) {
              mail.setProxyPassword(arg[i + 1]);
            }
          } else if (para.equalsIgnoreCase("-run")) {
            mark = true;
          }
        }
        // -run goes through the retry loop on the calling thread rather than starting a new one;
        // otherwise a single send whose failure reaches the outer catch.
        if(mark){
          mail.run();
        }else{
          mail.send();
        }
        return;
      }
      System.out.println("USAGE : "+SendMail.class);
      System.out.println("\t-h\thost");
      System.out.println("\t-f\tfrom");
      System.out.println("\t-t\ttarget");
      System.out.println("\t-m\tmessage");
      System.out.println("\t-s\tsubject");
      System.out.println("\t-u\tuser");
      System.out.println("\t-p\tpassword");
      System.out.println("\t-c\tprotocol");
      System.out.println("\t-a\tattach file");
      System.out.println("\t-hx\tproxy server");
      System.out.println("\t-px\tproxy port");
      System.out.println("\t-xu\tproxy user");
      System.out.println("\t-xp\tproxy password");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Null is ignored; the same file added twice is attached twice.
   */
  public void attachFile(java.io.File file) {
    if(file==null){
      return;
    }
    if(fileList==null){
      fileList = new Vector();
    }
    fileList.addElement(file);
  }

  public void attachFile(String file) {
    attachFile( new java.io.File(file) );
  }

  /**
   * Returns the live vector itself, or null when nothing was attached.
   */
  public java.util.List attachFiles() {
    return fileList;
  }

  /**
   * Splits on commas and parses each token, so "a@x,b@y" yields two addresses; empty tokens from
   * adjacent commas are dropped by StringTokenizer, a null string throws, and a malformed token
   * makes InternetAddress throw.
   */
  public InternetAddress[] getAddresses(String strmail) throws Exception {
    java.util.StringTokenizer tokenmail = new java.util.StringTokenizer(strmail, ",");
    int num = tokenmail.countTokens();
    InternetAddress[] addresses = new InternetAddress[num];
    for (int i = 0; i < num; i++) {
      addresses[i] = new InternetAddress(tokenmail.nextToken());
    }
    return addresses;
  }

  public String getBCC() {
    return bcc;
  }

  public String getBody() {
    return body;
  }

  public String getCC() {
    return cc;
  }

  /**
   * Deprecated alias that returns the content type.
   */
  @Deprecated
  public String getContents() {
    return getContentType();
  }
  public String getContentType() {
    return contentType;
  }

  public String getDisclaimer() {
    return disclaimer;
  }

  public String getFrom() {
    return from;
  }

  public String getHost() {
    return host;
  }

  public String getMessage() {
    return msg;
  }

  public String getPassword() {
    return password;
  }

  public java.util.Map getProperties() {
    return properties;
  }

  public String getProtocol() {
    return protocol;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public String getProxyUser() {
    return proxyUser;
  }

  public int getRetrying() {
    return retrying;
  }

  public String getSubject() {
    return subject;
  }

  public String getSubjectEncoding() {
    return subjectEncoding;
  }

  public String getTo() {
    return to;
  }

  public String getUser() {
    return user;
  }

  /**
   * Host, user and password are always replaced, even with null, while the other keys only
   * overwrite their fields when present. The whole map is also kept so extra keys reach the
   * session; a null map changes nothing, a non-String value fails the cast, and a null value makes
   * the Hashtable-based putAll throw.
   */
  public void obtain(java.util.Map map) {
    if (map == null)
      return;
    mailmap = new java.util.Properties();
    mailmap.putAll(map);

    String aserver = (String) map.get("MAIL_SERVER");
    String auser = (String) map.get("MAIL_USER");
    String apassword = (String) map.get("MAIL_PASSWORD");
    String afrom = (String) map.get("MAIL_FROM");
    String ato = (String) map.get("MAIL_TO");
    String acc = (String) map.get("MAIL_CC");
    String abcc = (String) map.get("MAIL_BCC");
    String aprotocol = (String) map.get("MAIL_PROTOCOL");
    String asubject = (String) map.get("MAIL_SUBJECT");
    String adisclaimer = (String) map.get("MAIL_DISCLAIMER");
    String abody = (String) map.get("MAIL_BODY");

    setHost(aserver);
    setUser(auser);
    setPassword(apassword);
    if (aprotocol != null)
      setProtocol(aprotocol);
    if (asubject != null)
      setSubject(asubject);
    if (afrom != null)
      setFrom(afrom);
    if (ato != null)
      setTo(ato);
    if (acc != null)
      setCC(acc);
    if (abcc != null)
      setBCC(abcc);
    if (adisclaimer != null)
      setDisclaimer(adisclaimer);
    if (abody != null)
      setBody(abody);
  }


  /**
   * Each failed attempt prints its stack trace and the loop tries again; when the test.send system
   * property is set, every attempt counts as failed after sending, so all attempts run. stop() is
   * reached whether or not any attempt succeeded.
   */
  public void run() {
    int counter = 0;
    int max = getRetrying();
    boolean success = false;
    while( ! success && counter < max ){
      ++counter;
      try {
        System.out.println("round #"+counter);
        send();
        if (System.getProperty("test.send") != null) {
          throw new Exception("Send Exception");
        }
        success = true;
      }catch(Exception e) {
        e.printStackTrace();
      }
    }
    stop();
  }

  /**
   * Sends the stored message; if none was set, nothing happens.
   */
  public void send() throws Exception {
    send( getMessage() );
  }

  /**
   * A null message returns before the host check, so no error is raised.
   */
  public void send(String msg) throws Exception {
    if (msg == null)
      return;
    if (getHost() == null) {
      throw new Exception("Host is undefined");
    }
    // Installs the proxy credentials as the JVM-wide default authenticator, which stays in place
    // after send returns.
    if (getProxyUser() != null && getProxyUser().length() > 0) {
      java.net.Authenticator.setDefault(new SimpleAuthenticator(getProxyUser(), getProxyPassword()));
    }

    Trace.info(this, "mail sending ...");
    Properties sessionProperties = new Properties();
    if (mailmap != null) {
      sessionProperties.putAll(mailmap);
    }
    // Order matters: system properties overwrite keys from mailmap, and the host and proxy keys
    // below override both.
    sessionProperties.putAll(System.getProperties());
    if (getHost() != null) {
      sessionProperties.put("mail.smtp.host", getHost());
    }
    if (getProxyHost() != null) {
      sessionProperties.put("mail.smtp.socks.host", getProxyHost());
      if (getProxyPort() > 0) {
        sessionProperties.put("mail.smtp.socks.port", String.valueOf(getProxyPort()));
      }
    }
    // JavaMail calls this back when the server asks for credentials, reading user and password at
    // that moment.
    Session session = Session.getInstance(sessionProperties, new javax.mail.Authenticator(){
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(getUser(), getPassword());
      }
    });
    // only the keys are logged, the map also carries the password
    Trace.info("mailmap=" + (mailmap != null ? mailmap.keySet() : null));
    Trace.info("protocol=" + getProtocol());
    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress(getFrom()));
    // A recipient list is required, since a null To string makes getAddresses throw; CC and BCC
    // are skipped when blank.
    message.setRecipients(Message.RecipientType.TO, getAddresses(getTo()));

    if (getCC() != null && getCC().trim().length() > 0) {
      message.setRecipients(Message.RecipientType.CC, getAddresses(getCC()));
    }
    if (getBCC() != null && getBCC().trim().length() > 0) {
      message.setRecipients(Message.RecipientType.BCC, getAddresses(getBCC()));
    }
    message.setSentDate(new java.util.Date());

    // Layout is "<P>body", "<P>disclaimer", then "<BR><P>message<BR>", each piece translated
    // through ScriptParser when properties are set; with body "Hi", no disclaimer and message
    // "Done" the text is "<P>Hi<BR><P>Done<BR>".
    StringBuffer buf = new StringBuffer();
    if (getBody() != null) {
      buf.append("<P>");
      if (getProperties() != null) {
        buf.append(ScriptParser.translateVariables(getBody(), getProperties()));
      } else {
        buf.append(getBody());
      }
    }
    if (getDisclaimer() != null) {
      buf.append("<P>");
      if (getProperties() != null) {
        buf.append( ScriptParser.translateVariables(getDisclaimer(), getProperties()) );
      } else {
        buf.append(getDisclaimer());
      }
    }
    buf.append("<BR>");
    buf.append("<P>");
    if (getProperties() != null) {
      buf.append(ScriptParser.translateVariables(msg, getProperties()));
    } else {
      buf.append(msg);
    }
    buf.append("<BR>");

    MimeBodyPart messagePart = new MimeBodyPart();
    // The assembled HTML becomes the first part, ahead of any attachments.
    messagePart.setContent( BeanUtility.nativeToUnicode(buf.toString()), getContentType());

    Multipart multipart = new MimeMultipart();
    multipart.addBodyPart(messagePart);

    if( fileList !=null ){
      for (int i=0,isz=fileList.size();i<isz;++i) {
        java.io.File file = (java.io.File) fileList.elementAt(i);
        // Files that no longer exist are skipped rather than failing the send.
        if( file != null && file.exists() ){
          MimeBodyPart attachmentPart = new MimeBodyPart();
          // Forces every attachment to application/octet-stream whatever its extension; only the
          // bare file name, not the path, is sent.
          javax.activation.FileDataSource datasource = new javax.activation.FileDataSource(file){
            public String getContentType(){
              return "application/octet-stream";
            }
          };
          attachmentPart.setDataHandler( new javax.activation.DataHandler(datasource) );
          attachmentPart.setFileName( file.getName() );
          multipart.addBodyPart(attachmentPart);
        }
      }
    }

    message.setSubject( BeanUtility.nativeToUnicode(getSubject())  , getSubjectEncoding());
    message.setContent(multipart);
    Transport t = null;
    // Without a protocol, the session's default transport is used, chosen by the
    // mail.transport.protocol property.
    if (getProtocol() != null) {
      t = session.getTransport(getProtocol());
    } else {
      t = session.getTransport();
    }
    // Connects with user and password when both are non-null, otherwise without them.
    if (getUser() != null && getPassword() != null) {
      System.out.println("connecting to " + getHost() + " from " + getUser());
      t.connect(getHost(), getUser(), getPassword());
    } else {
      t.connect();
    }
    // close runs in finally so the connection is released even when sending fails; the exception
    // still propagates to run or the caller.
    try {
      // getAllRecipients covers the TO, CC and BCC lists together.
      t.sendMessage(message, message.getAllRecipients());
    } finally {
      t.close();
    }
    Trace.info(this, "sending completed.");
  }

  public void setBCC(String bcc) {
    this.bcc = bcc;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setCC(String cc) {
    this.cc = cc;
  }

  @Deprecated
  public void setContents(String contents) {
    setContentType(contents);
  }

  public void setContentType(String type) {
    contentType = type;
  }

  public void setDisclaimer(String disclaimer) {
    this.disclaimer = disclaimer;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setMessage(String message) {
    this.msg = message;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setProperties(java.util.Map properties) {
    this.properties = properties;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public void setProxyHost(String host) {
    proxyHost = host;
  }

  public void setProxyPassword(String password) {
    proxyPassword = password;
  }

  public void setProxyPort(int port) {
    proxyPort = port;
  }

  public void setProxyUser(String user) {
    proxyUser = user;
  }

  /**
   * Sets how many attempts run makes before giving up.
   */
  public void setRetrying(int retry) {
    retrying = retry;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setSubjectEncoding(String encoding) {
    subjectEncoding = encoding;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public void setUser(String user) {
    this.user = user;
  }

}
