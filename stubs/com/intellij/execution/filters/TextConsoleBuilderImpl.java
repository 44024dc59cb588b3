// Stand-in for the IDE platform (not the platform): makes a console for a project.
package com.intellij.execution.filters;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;

public class TextConsoleBuilderImpl {
  private final Project project;

  public TextConsoleBuilderImpl(Project project) {
    this.project = project;
  }

  public ConsoleView getConsole() {
    return new ConsoleViewImpl(project);
  }
}
