// Stand-in for the IDE platform's StringUtil (not the platform): the string helpers the code calls.
package com.intellij.openapi.util.text;

import java.util.Locale;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public final class StringUtil {
  private StringUtil() {
  }

  public static String toLowerCase(String s) {
    return s == null ? null : s.toLowerCase(Locale.ROOT);
  }

  public static Collector<CharSequence, ?, String> joining() {
    return Collectors.joining(", ");
  }

  /** Replaces the characters that XML gives a meaning (&, <, >, ", ') by their entities. */
  public static String escapeXmlEntities(String text) {
    StringBuilder result = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&' -> result.append("&amp;");
        case '<' -> result.append("&lt;");
        case '>' -> result.append("&gt;");
        case '"' -> result.append("&quot;");
        case '\'' -> result.append("&#39;");
        default -> result.append(c);
      }
    }
    return result.toString();
  }
}
