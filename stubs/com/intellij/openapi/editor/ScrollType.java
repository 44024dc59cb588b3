// Stand-in for the IDE platform (not the platform): where scrolling puts the caret.
package com.intellij.openapi.editor;

public enum ScrollType {
  CENTER
}
