// Stand-in for the IDE platform (not the platform): a label (HTML text works as in any JLabel).
package com.intellij.ui.components;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
  public JBLabel(String text) {
    super(text);
  }
}
