// Stand-in for the IDE platform (not the platform): makes the tabs of tool windows.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class ContentFactory {
  /** The host has no tab locking, so isLockable is not used. */
  public Content createContent(JComponent component, String displayName, boolean isLockable) {
    return new Content(component, displayName);
  }
}
