// Stand-in for the IDE platform (not the platform): a console that text and links are printed to.
package com.intellij.execution.ui;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ConsoleView extends Disposable {
  JComponent getComponent();

  JComponent getPreferredFocusableComponent();

  void print(String text, ConsoleViewContentType contentType);

  void printHyperlink(String text, HyperlinkInfo info);
}
