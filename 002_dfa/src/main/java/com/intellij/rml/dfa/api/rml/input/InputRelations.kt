package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation5

/**
 * Every relation's string name is its property name with an upper-case first letter.
 * ConditionalJump and the condition relations (ComparisonWithConstCondition,
 * ComparisonWithVarCondition, ConstantCondition) have the same O and B column types, and
 * UnsupportedCondition has the same O column type.
 */
object InputRelations : RelationSet() {

    /**
     * x := 0
     */
    val assignmentFromConstant = RmlRelation3<S, V, C>("AssignmentFromConstant")

    /**
     * x := y
     */
    val assignmentFromVar = RmlRelation3<S, V, V>("AssignmentFromVar")

    /**
     * Some other assignment.
     */
    val assignmentFromExpression = RmlRelation2<S, V>("AssignmentFromExpression")

    /**
     * goto
     */
    val unconditionalJump = RmlRelation2<S, S>("UnconditionalJump")

    /**
     * if ... goto ...
     */
    val conditionalJump = RmlRelation4<S, S, O, B>("ConditionalJump")

    /**
     * assert(...)
     */
    val assert = RmlRelation2<S, O>("Assert")

    /**
     * Function start node
     */
    val startStmt = RmlRelation2<M, S>("StartStmt")

    /**
     * Function exit node.
     */
    val exitStmt = RmlRelation2<M, S>("ExitStmt")

    /**
     * if (x op value)
     */
    val comparisonWithConstCondition = RmlRelation5<O, B, V, C, P>("ComparisonWithConstCondition")

    /**
     * if (x op y)
     */
    val comparisonWithVarCondition = RmlRelation5<O, B, V, V, P>("ComparisonWithVarCondition")

    /**
     * if (false), if (null), ...
     */
    val constantCondition = RmlRelation2<O, B>("ConstantCondition")

    /**
     * if other condition
     */
    val unsupportedCondition = RmlRelation1<O>("UnsupportedCondition")

    /**
     * Maybe (implicitly) nullable variable
     */
    val nullableVar = RmlRelation2<S, V>("NullableVar")

    /**
     * *x
     */
    val varDereference = RmlRelation3<S, V, O>("VarDereference")

    /**
     * SoftVarDereference has the same column types as VarDereference. Its own name keeps these
     * facts in a relation separate from VarDereference.
     */
    val softVarDereference: RmlRelation3<S, V, O> = RmlRelation3<S, V, O>("SoftVarDereference")

}
