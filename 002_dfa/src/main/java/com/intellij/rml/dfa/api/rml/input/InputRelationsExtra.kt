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

  val PredefinedConstant = RmlRelation1<C>("PredefinedConstant")

  val UncontrolledVarStmt = RmlRelation2<S, V>("UncontrolledVarStmt")

  val UnsafeVariable = RmlRelation1<V>("UnsafeVariable")

  val VarInvalidationStmt = RmlRelation2<S, V>("VarInvalidationStmt")
}
