// Stand-in for the IDE platform (not the platform): boolean registry keys declared by plug-ins (registryKey in
// plugin.xml); a -D system property of the same name, or setValue, overrides the declared default.
package com.intellij.openapi.util.registry;

import standin.Plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
  private static final Map<String, Boolean> values = new ConcurrentHashMap<>();

  private Registry() {
  }

  /** Declares a key with its default; a system property of the same name wins over the default. */
  public static void register(String key, boolean defaultValue) {
    String property = System.getProperty(key);
    values.put(key, property != null ? Boolean.parseBoolean(property) : defaultValue);
  }

  public static void setValue(String key, boolean value) {
    Plugins.load();
    if (!values.containsKey(key)) throw new IllegalArgumentException("Registry key is not declared: " + key);
    values.put(key, value);
  }

  public static boolean is(String key) {
    Plugins.load();
    Boolean value = values.get(key);
    if (value == null) throw new IllegalArgumentException("Registry key is not declared: " + key);
    return value;
  }
}
