// Stand-in for the IDE platform (not the platform): popups that show a component at a point.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import java.awt.BorderLayout;

/**
 * A popup here is a JPopupMenu holding the content in its centre; show opens it at the point on
 * its component, then asks the focus component, if any, for focus.
 */
public final class JBPopupFactory {
  private static final JBPopupFactory instance = new JBPopupFactory();

  private JBPopupFactory() {
  }

  public static JBPopupFactory getInstance() {
    return instance;
  }

  public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
    return new ComponentPopupBuilder(content, preferableFocusComponent);
  }

  public static final class ComponentPopupBuilder {
    private final JComponent content;
    private final JComponent focus;

    private ComponentPopupBuilder(JComponent content, JComponent focus) {
      this.content = content;
      this.focus = focus;
    }

    public JBPopup createPopup() {
      return new JBPopup(content, focus);
    }
  }

  public static final class JBPopup {
    private final JPopupMenu menu = new JPopupMenu();
    private final JComponent focus;

    private JBPopup(JComponent content, JComponent focus) {
      this.focus = focus;
      menu.setLayout(new BorderLayout());
      menu.add(content, BorderLayout.CENTER);
    }

    public void show(RelativePoint point) {
      menu.show(point.getComponent(), point.getPoint().x, point.getPoint().y);
      if (focus != null) focus.requestFocusInWindow();
    }
  }
}
