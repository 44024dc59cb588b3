// Stand-in for the IDE platform (not the platform): fills a tool window declared in plugin.xml when it is first shown.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
  void createToolWindowContent(Project project, ToolWindow toolWindow);
}
