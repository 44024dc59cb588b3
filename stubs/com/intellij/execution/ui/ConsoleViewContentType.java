// Stand-in for the IDE platform (not the platform): the kind of text printed to a console.
package com.intellij.execution.ui;

public final class ConsoleViewContentType {
  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");

  private final String name;

  private ConsoleViewContentType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
