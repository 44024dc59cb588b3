package com.intellij.rml.dfa.devtools.picasso.graph

import com.intellij.rml.dfa.atttributes.DFATuple

/**
 * The tuples of one analysed function by relation name; null when the relation is absent.
 */
fun interface RelationDFATuplesProvider {
  fun getTuples(relationName: String): List<DFATuple>?
}
