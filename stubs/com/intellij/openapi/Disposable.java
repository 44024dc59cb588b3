// Stand-in for the IDE platform (not the platform): something that releases its resources on dispose.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
