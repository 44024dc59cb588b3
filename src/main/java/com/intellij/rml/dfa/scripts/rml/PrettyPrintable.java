/*
 * Text rendering contract in which the short form defaults to the long form.
 */
package com.intellij.rml.dfa.scripts.rml;

public interface PrettyPrintable {
  String toLongString();
  default String toShortString() { return toLongString(); }
}
