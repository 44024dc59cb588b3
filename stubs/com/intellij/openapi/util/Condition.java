// Stand-in for the IDE platform's Condition (not the platform): a predicate.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Condition<T> {
  boolean value(T t);
}
