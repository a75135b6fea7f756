/*
 * Declares an empty class with no fields or methods.
 */
package com.fs.dev.mail;

public class TrustCerts {
}
