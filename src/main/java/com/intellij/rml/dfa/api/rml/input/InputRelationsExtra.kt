/*
 * Extends a RelationSet built from InputRelationsInitial and InputRelations with four more named
 * input relations, each typed by its columns: one column of C or V, or a pair of S and V.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2

/**
 * Passes InputRelationsInitial and InputRelations to RelationSet, in that order.
 */
object InputRelationsExtra : RelationSet(listOf(
  InputRelationsInitial,
  InputRelations
)) {

  val predefinedConstant = RmlRelation1<C>("PredefinedConstant")

  val uncontrolledVarStmt = RmlRelation2<S, V>("UncontrolledVarStmt")

  val unsafeVariable = RmlRelation1<V>("UnsafeVariable")

  val varInvalidationStmt = RmlRelation2<S, V>("VarInvalidationStmt")
}
