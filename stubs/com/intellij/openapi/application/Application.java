// Stand-in for the IDE platform (not the platform): the running application; its services are the
// applicationService entries of the loaded plugin.xml files, created on first use.
package com.intellij.openapi.application;

import standin.Plugins;

import javax.swing.SwingUtilities;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Application {
  private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
  private volatile boolean unitTestMode = true;

  /** True unless the host window runs: code then runs under tests or a plain program. */
  public boolean isUnitTestMode() {
    return unitTestMode;
  }

  public void setUnitTestMode(boolean unitTestMode) {
    this.unitTestMode = unitTestMode;
  }

  /** The registered implementation of the service, or null when no plug-in declares it. */
  public <T> T getService(Class<T> serviceClass) {
    Class<?> implementation = Plugins.serviceImplementation(serviceClass);
    if (implementation == null) return null;
    return serviceClass.cast(services.computeIfAbsent(serviceClass, c -> Plugins.instantiate(implementation)));
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }
}
