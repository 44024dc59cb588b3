// Stand-in for the IDE platform (not the platform): the name of an extension point declared in a plugin.xml;
// its extensions are the ones the loaded plugin.xml files register for it.
package com.intellij.openapi.extensions;

import standin.Plugins;

import java.util.List;

public final class ExtensionPointName<T> {
  private final String name;

  private ExtensionPointName(String name) {
    this.name = name;
  }

  public static <T> ExtensionPointName<T> create(String qualifiedName) {
    return new ExtensionPointName<>(qualifiedName);
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    return (List<T>)Plugins.extensions(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
