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

    /**
     * x := y.f, the load being the located object
     */
    val load = RmlRelation5<S, V, V, F, O>("Load")

    /**
     * x.f := 0
     */
    val storeConst = RmlRelation4<S, V, F, C>("StoreConst")

    /**
     * x.f := y
     */
    val storeVar = RmlRelation4<S, V, F, V>("StoreVar")

    /**
     * x.f := some other expression
     */
    val storeExpr = RmlRelation3<S, V, F>("StoreExpr")

    /**
     * The field f of the record x points to is no longer under control.
     */
    val uncontrolledFieldStmt = RmlRelation3<S, V, F>("UncontrolledFieldStmt")

    /**
     * x := new R, the new instance being the constant of its creation site.
     */
    val newRecordInstanceCreation = RmlRelation3<S, C, R>("NewRecordInstanceCreation")

    /**
     * A call of the function at the call site object; a virtual call has one tuple per target.
     */
    val callExpression = RmlRelation3<S, M, O>("CallExpression")

    /**
     * The call at the statement passes x as its n-th argument.
     */
    val callArgument = RmlRelation3<S, N, V>("CallArgument")

    /**
     * x is the n-th parameter of the function.
     */
    val parameter = RmlRelation3<M, N, V>("Parameter")

    /**
     * The parameter x of the function holds records of type R.
     */
    val parameterType = RmlRelation3<M, V, R>("ParameterType")
}
