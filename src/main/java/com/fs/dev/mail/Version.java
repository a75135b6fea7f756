/*
 * Supplies a version definition text and revision tag for this package; main prints both.
 */
package com.fs.dev.mail;

import com.fs.interfaces.VersionDefinitionInterface;

public class Version implements VersionDefinitionInterface {
  public static void main(String[] args){
    Version v = new Version();
    System.out.println( v.fetchDefinition() );
    System.out.println( v.fetchVersion() );
  }
  public Version(){}

  public String fetchDefinition() {
    StringBuilder buffer = new StringBuilder();

    // Each entry is a tagged header line followed by tab-indented notes; the revision in
    // fetchVersion repeats this tag.
    buffer.append("FS-20170620-090500 : Start version definition.\n");
    buffer.append("\t- provide method get/set retrying in order to retry send mail when fail.\n");

    return buffer.toString();
  }

  public String fetchVersion() {
    return new StringBuilder().append(Version.class).append("=").append("$Revision: FS-20170620-090500 $").append("\n").toString();
  }

}
