/*
 * One relation fact, printed as name(a, b), plus " @function" when a function is set.
 */
package com.intellij.rml.dfa.atttributes

data class DFATuple(val relation: String, val function: Attribute?, val attributes: List<Attribute>) {
  constructor(relation: String, attributes: List<Attribute>) : this(relation, null, attributes)
  override fun toString() = "$relation(${attributes.joinToString()})${function?.let { " @$it" } ?: ""}"
}
