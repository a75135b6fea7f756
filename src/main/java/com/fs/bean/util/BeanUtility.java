package com.fs.bean.util;

public class BeanUtility {
  /**
   * Native TIS-620 text read as ISO-8859-1 keeps the Thai bytes 0xA1-0xFB as chars; they are moved
   * up by 0x0D60 to U+0E01-U+0E5B. Every other char stays, and null gives null.
   */
  public static String nativeToUnicode(String text) {
    // Null passes through so callers can convert optional fields without checking.
    if (text == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer(text.length());
    for (int i = 0, isz = text.length(); i < isz; ++i) {
      char c = text.charAt(i);
      // Example: 0xA1 + 0x0D60 = 0x0E01 and 0xFB gives 0x0E5B; 0xA0 and 0xFC stay.
      buf.append(c >= 0xA1 && c <= 0xFB ? (char) (c + 0x0D60) : c);
    }
    return buf.toString();
  }
}
