// Stand-in for the IDE platform (not the platform): one tab of a tool window.
package com.intellij.ui.content;

import com.intellij.openapi.util.Computable;

import javax.swing.JComponent;

/**
 * One tab whose component and title are fixed; only its focus supplier can change.
 */
public class Content {
  private final JComponent component;
  private final String displayName;
  private Computable<JComponent> preferredFocusedComponent;

  Content(JComponent component, String displayName) {
    this.component = component;
    this.displayName = displayName;
  }

  public JComponent getComponent() {
    return component;
  }

  public String getDisplayName() {
    return displayName;
  }

  public Computable<JComponent> getPreferredFocusedComponent() {
    return preferredFocusedComponent;
  }

  public void setPreferredFocusedComponent(Computable<JComponent> preferredFocusedComponent) {
    this.preferredFocusedComponent = preferredFocusedComponent;
  }
}
