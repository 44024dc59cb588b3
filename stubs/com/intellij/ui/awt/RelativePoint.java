// Stand-in for the IDE platform (not the platform): a point on a component.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class RelativePoint {
  private final Component component;
  private final Point point;

  public RelativePoint(MouseEvent event) {
    component = event.getComponent();
    point = event.getPoint();
  }

  public Component getComponent() {
    return component;
  }

  public Point getPoint() {
    return point;
  }
}
