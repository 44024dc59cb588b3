// Stand-in for the IDE platform (not the platform): typing in a tree selects the first row whose text contains
// what was typed (a pause of a second starts a new search).
package com.intellij.ui;

import javax.swing.JTree;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;

public class TreeSpeedSearch {
  private final StringBuilder typed = new StringBuilder();
  private long lastTyped;

  public TreeSpeedSearch(JTree tree) {
    tree.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (Character.isISOControl(c)) return;
        if (e.getWhen() - lastTyped > 1000) typed.setLength(0);
        lastTyped = e.getWhen();
        typed.append(Character.toLowerCase(c));
        for (int row = 0; row < tree.getRowCount(); row++) {
          Object value = tree.getPathForRow(row).getLastPathComponent();
          if (String.valueOf(value).toLowerCase(Locale.ROOT).contains(typed)) {
            tree.setSelectionRow(row);
            tree.scrollRowToVisible(row);
            return;
          }
        }
      }
    });
  }
}
