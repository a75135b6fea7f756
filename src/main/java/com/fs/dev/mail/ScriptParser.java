package com.fs.dev.mail;

public class ScriptParser {
  /**
   * Replaces each ${NAME} in the text with the map's value for NAME; a name the map lacks stays
   * as written.
   */
  public static String translateVariables(String text, java.util.Map variables) {
    // An empty name such as ${} is looked up under the empty string.
    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\$\\{([^}]*)\\}").matcher(text);
    StringBuffer buf = new StringBuffer();
    while (matcher.find()) {
      Object value = variables.get(matcher.group(1));
      // An unknown name puts back the whole ${NAME} text, not just NAME.
      String replacement = value != null ? value.toString() : matcher.group();
      // Quoting keeps a $ or \ inside a value literal instead of being read as a group reference.
      matcher.appendReplacement(buf, java.util.regex.Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(buf);
    return buf.toString();
  }
}
