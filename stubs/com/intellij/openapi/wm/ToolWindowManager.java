// Stand-in for the IDE platform (not the platform): the tool windows of a project, one for each toolWindow entry
// of the loaded plugin.xml files.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import standin.Plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ToolWindowManager {
  private final Project project;
  private final Map<String, ToolWindow> toolWindows = new ConcurrentHashMap<>();

  public ToolWindowManager(Project project) {
    this.project = project;
  }

  public static ToolWindowManager getInstance(Project project) {
    return project.getService(ToolWindowManager.class);
  }

  /** Null when no plug-in declares a tool window with this id. */
  public ToolWindow getToolWindow(String id) {
    if (!Plugins.toolWindowIds().contains(id)) return null;
    return toolWindows.computeIfAbsent(id, i -> new ToolWindow(project, i, Plugins.toolWindowFactory(i)));
  }
}
