/*
 * Lets a node produce a copy of itself typed as T.
 */
package com.intellij.rml.dfa.api.transform

interface CloneableNode<T> {
  fun clone(): T
}
