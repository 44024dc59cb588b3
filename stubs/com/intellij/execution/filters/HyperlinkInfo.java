// Stand-in for the IDE platform (not the platform): what a click on a console link does.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

@FunctionalInterface
public interface HyperlinkInfo {
  void navigate(Project project);
}
