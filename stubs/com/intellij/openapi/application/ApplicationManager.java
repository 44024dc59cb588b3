// Stand-in for the IDE platform (not the platform): access to the one Application.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static final Application application = new Application();

  private ApplicationManager() {
  }

  public static Application getApplication() {
    return application;
  }
}
