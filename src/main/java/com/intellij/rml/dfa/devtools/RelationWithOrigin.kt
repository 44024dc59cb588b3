/*
 * Tree node: relations keyed by string, with optional producer, category, nested subgroups.
 */
package com.intellij.rml.dfa.devtools

import com.intellij.rml.dfa.atttributes.DFARelationInfo

class RelationWithOrigin(
  val producer: String?,
  val category: RelationCategory,
  val subgroups: List<RelationWithOrigin>,
  val relations: Map<String, DFARelationInfo>
)
