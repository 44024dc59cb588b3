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
}
