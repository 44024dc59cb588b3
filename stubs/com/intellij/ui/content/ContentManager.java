// Stand-in for the IDE platform (not the platform): the tabs of a tool window, shown in a JTabbedPane.
package com.intellij.ui.content;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import java.util.ArrayList;
import java.util.List;

public class ContentManager {
  private final ContentFactory factory = new ContentFactory();
  private final List<Content> contents = new ArrayList<>();
  private final JTabbedPane tabs = new JTabbedPane();

  public ContentFactory getFactory() {
    return factory;
  }

  public void addContent(Content content) {
    contents.add(content);
    tabs.addTab(content.getDisplayName(), content.getComponent());
  }

  public int getContentCount() {
    return contents.size();
  }

  public Content[] getContents() {
    return contents.toArray(new Content[0]);
  }

  /** Selects the tab and gives the focus to its preferred component. */
  public void setSelectedContent(Content content) {
    int index = contents.indexOf(content);
    if (index < 0) return;
    tabs.setSelectedIndex(index);
    if (content.getPreferredFocusedComponent() != null) {
      JComponent focus = content.getPreferredFocusedComponent().compute();
      if (focus != null) focus.requestFocusInWindow();
    }
  }

  public Content getSelectedContent() {
    int index = tabs.getSelectedIndex();
    return index < 0 ? null : contents.get(index);
  }

  public JComponent getComponent() {
    return tabs;
  }
}
