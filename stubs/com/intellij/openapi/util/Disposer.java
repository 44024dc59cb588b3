// Stand-in for the IDE platform (not the platform): the stand-in host disposes nothing, so registering a disposable
// does nothing.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

public final class Disposer {
  private Disposer() {
  }

  public static void register(Disposable parent, Disposable child) {
  }
}
