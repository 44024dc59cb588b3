package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation5

/**
 * Every relation's string name repeats its property name. ConditionalJump and the condition
 * relations (ComparisonWithConstCondition, ComparisonWithVarCondition, ConstantCondition) have the
 * same O and B column types, and UnsupportedCondition has the same O column type.
 */
object InputRelations : RelationSet() {

    /**
     * x := 0
     */
    val AssignmentFromConstant = RmlRelation3<S, V, C>("AssignmentFromConstant")

    /**
     * x := y
     */
    val AssignmentFromVar = RmlRelation3<S, V, V>("AssignmentFromVar")

    /**
     * Some other assignment.
     */
    val AssignmentFromExpression = RmlRelation2<S, V>("AssignmentFromExpression")

    /**
     * goto
     */
    val UnconditionalJump = RmlRelation2<S, S>("UnconditionalJump")

    /**
     * if ... goto ...
     */
    val ConditionalJump = RmlRelation4<S, S, O, B>("ConditionalJump")

    /**
     * assert(...)
     */
    val Assert = RmlRelation2<S, O>("Assert")

    /**
     * Function start node
     */
    val StartStmt = RmlRelation2<M, S>("StartStmt")

    /**
     * Function exit node.
     */
    val ExitStmt = RmlRelation2<M, S>("ExitStmt")

    /**
     * if (x op value)
     */
    val ComparisonWithConstCondition = RmlRelation5<O, B, V, C, P>("ComparisonWithConstCondition")

    /**
     * if (x op y)
     */
    val ComparisonWithVarCondition = RmlRelation5<O, B, V, V, P>("ComparisonWithVarCondition")

    /**
     * if (false), if (null), ...
     */
    val ConstantCondition = RmlRelation2<O, B>("ConstantCondition")

    /**
     * if other condition
     */
    val UnsupportedCondition = RmlRelation1<O>("UnsupportedCondition")

    /**
     * Maybe (implicitly) nullable variable
     */
    val NullableVar = RmlRelation2<S, V>("NullableVar")

    /**
     * *x
     */
    val VarDereference = RmlRelation3<S, V, O>("VarDereference")

    /**
     * SoftVarDereference has the same column types as VarDereference. Its own name keeps these
     * facts in a relation separate from VarDereference.
     */
    val SoftVarDereference: RmlRelation3<S, V, O> = RmlRelation3<S, V, O>("SoftVarDereference")

}
