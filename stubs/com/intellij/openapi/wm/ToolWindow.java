// Stand-in for the IDE platform (not the platform): a tool window of a project, a panel of content tabs; its
// factory fills it on the first activation.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;

public class ToolWindow {
  private final Project project;
  private final ToolWindowFactory factory;
  private final ContentManager contentManager = new ContentManager();
  private final List<Runnable> listeners = new ArrayList<>();
  private Icon icon;
  private boolean available = true;
  private boolean active;
  private boolean contentCreated;

  public ToolWindow(Project project, String id, ToolWindowFactory factory) {
    this.project = project;
    this.factory = factory;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
    changed();
  }

  public ContentManager getContentManager() {
    return contentManager;
  }

  /** The tabs of the tool window, for the host window to show. */
  public JComponent getComponent() {
    return contentManager.getComponent();
  }

  public boolean isAvailable() {
    return available;
  }

  public void setAvailable(boolean available) {
    this.available = available;
    changed();
  }

  public boolean isActive() {
    return active;
  }

  /** Shows the tool window (the factory fills it the first time), then runs the runnable if any. */
  public void activate(Runnable runnable) {
    if (!contentCreated) {
      contentCreated = true;
      if (factory != null) factory.createToolWindowContent(project, this);
    }
    active = true;
    changed();
    if (runnable != null) runnable.run();
  }

  public void hide() {
    active = false;
    changed();
  }

  /** The listener runs after every change of icon, availability or activity. */
  public void addChangeListener(Runnable listener) {
    listeners.add(listener);
  }

  private void changed() {
    for (Runnable listener : listeners) listener.run();
  }
}
