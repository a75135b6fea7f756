package com.fs.dev.misc;

import java.net.PasswordAuthentication;

/**
 * Answers every request for a login with the user and password it was made with.
 */
public class SimpleAuthenticator extends java.net.Authenticator {
  private String user = null;
  private String password = null;

  public SimpleAuthenticator(String user, String password) {
    this.user = user;
    this.password = password;
  }

  /**
   * Answers alike for every host and scheme; a null password becomes an empty array.
   */
  protected PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
  }
}
