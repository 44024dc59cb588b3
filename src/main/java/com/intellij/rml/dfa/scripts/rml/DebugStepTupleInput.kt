/*
 * Debug input for one tuple, with its flags kept as fields and its text built at construction.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.atttributes.AttributeConsole
import com.intellij.rml.dfa.relations.RelationSignature

class DebugStepTupleInput(
  val isVisitor: Boolean,
  val isNegation: Boolean,
  val tuple: DFATuple,
  val signature: RelationSignature?,
  val functionWasChanged: Boolean,
) : DebugStepInput(
  text = run {
    val negation = if (isNegation) "!" else ""
    val relation = tuple.relation
    /**
     * Attributes are quoted and joined with ", "; e.g. a negated tuple of relation R with
     * attributes a and b gives !R("a", "b").
     */
    val attributes = tuple.attributes.withIndex().joinToString { (index, attr) ->
      if (signature != null) {
        val console = AttributeConsole(false)
        // With a signature, each attribute is formatted using the type at its position.
        val type = signature.getType(index)
        "\"${console.formatAttribute(attr, type, null)}\""
      }
      else {
        "\"${attr}\""
      }
    }
    "$negation$relation($attributes)"
  }
)
