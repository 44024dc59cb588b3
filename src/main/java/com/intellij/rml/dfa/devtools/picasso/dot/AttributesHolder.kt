package com.intellij.rml.dfa.devtools.picasso.dot

/**
 * The Graphviz attributes of a node or an edge, written as key="value" pairs.
 */
open class AttributesHolder {
  val attributes = mutableMapOf<String, String>()

  operator fun set(key: String, value: String) {
    attributes[key] = value
  }
}
