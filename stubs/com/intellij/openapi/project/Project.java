// Stand-in for the IDE platform (not the platform): an open project, with user data and per-project services
// (each created on first use through its constructor taking the Project).
package com.intellij.openapi.project;

import com.intellij.openapi.util.UserDataHolderBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Project extends UserDataHolderBase {
  private final String name;
  private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

  public Project(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The stand-in host never closes a project.
   */
  public boolean isDisposed() {
    return false;
  }

  public <T> T getService(Class<T> serviceClass) {
    return serviceClass.cast(services.computeIfAbsent(serviceClass, c -> {
      try {
        return c.getConstructor(Project.class).newInstance(this);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create project service " + c.getName(), e);
      }
    }));
  }

  @Override
  public String toString() {
    return "Project " + name;
  }
}
