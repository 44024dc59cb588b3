// Stand-in for the IDE platform (not the platform): a computation of one value.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
  T compute();
}
