/*
 * Declares four named relations as properties of a parentless set, so the inherited reflective
 * relations list holds exactly these four.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2

object InputRelationsInitial : RelationSet() {
  val invertedComparison = RmlRelation2<P, P>("InvertedComparison")
  val flippedComparison = RmlRelation2<P, P>("FlippedComparison")

  val masterComparison = RmlRelation1<P>("MasterComparison")

  val integerConstant = RmlRelation1<C>("IntegerConstant")
}
