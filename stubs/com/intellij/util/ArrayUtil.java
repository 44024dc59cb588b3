// Stand-in for the IDE platform's ArrayUtil (not the platform).
package com.intellij.util;

import java.util.Collection;

public final class ArrayUtil {
  private ArrayUtil() {
  }

  public static String[] toStringArray(Collection<String> collection) {
    return collection.toArray(new String[0]);
  }
}
