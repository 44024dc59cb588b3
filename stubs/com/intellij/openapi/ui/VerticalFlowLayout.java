// Stand-in for the IDE platform (not the platform): lays the components out top to bottom at their preferred
// heights, as wide as the container.
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components downward at their preferred heights, each as wide as the container
 * less insets and 2×hGap, with vGap above each and below the last.
 */
public class VerticalFlowLayout implements LayoutManager {
  private final int hGap;
  private final int vGap;

  public VerticalFlowLayout(int hGap, int vGap) {
    this.hGap = hGap;
    this.vGap = vGap;
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return size(parent, true);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return size(parent, false);
  }

  private Dimension size(Container parent, boolean preferred) {
    int width = 0;
    int height = vGap;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
      width = Math.max(width, d.width);
      height += d.height + vGap;
    }
    Insets insets = parent.getInsets();
    return new Dimension(width + 2 * hGap + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int width = parent.getWidth() - insets.left - insets.right - 2 * hGap;
    int y = insets.top + vGap;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      int height = c.getPreferredSize().height;
      c.setBounds(insets.left + hGap, y, width, height);
      y += height + vGap;
    }
  }
}
