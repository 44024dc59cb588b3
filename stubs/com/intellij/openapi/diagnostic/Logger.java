// Stand-in for the IDE platform's Logger (not the platform): writes info, warnings and errors to stderr.
package com.intellij.openapi.diagnostic;

public final class Logger {
  private final String category;

  private Logger(String category) {
    this.category = category;
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  public static Logger getInstance(Class<?> cl) {
    return new Logger(cl.getName());
  }

  public void info(String message) {
    System.err.println("INFO [" + category + "] " + message);
  }

  public void warn(String message) {
    System.err.println("WARN [" + category + "] " + message);
  }

  public void error(String message) {
    System.err.println("ERROR [" + category + "] " + message);
  }
}
