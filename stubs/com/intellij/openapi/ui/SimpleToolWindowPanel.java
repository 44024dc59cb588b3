// Stand-in for the IDE platform (not the platform): the panel of a tool window tab; what is added fills it.
package com.intellij.openapi.ui;

import javax.swing.JPanel;
import java.awt.BorderLayout;

public class SimpleToolWindowPanel extends JPanel {
  /** The host puts no toolbar beside the content, so vertical does not change the layout. */
  public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
    super(new BorderLayout());
  }
}
