package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.scripts.rml.dsl.ast.ComparisonBinOp
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationComparisonExpr
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationComparisonWithConstExpr

/**
 * Conditions on whole relations for If and When: two relations hold the same tuples, or a
 * relation is non-empty (== true) or empty (== false).
 */
interface IConditionBuilder {
    infix fun RmlRelation.eq(other: RmlRelation) = RmlRelationComparisonExpr(name, other.name, ComparisonBinOp.EQ)

    infix fun RmlRelation.neq(other: RmlRelation) = RmlRelationComparisonExpr(name, other.name, ComparisonBinOp.NEQ)

    infix fun RmlRelation.eq(nonEmpty: Boolean) = RmlRelationComparisonWithConstExpr(name, nonEmpty, ComparisonBinOp.EQ)

    infix fun RmlRelation.neq(nonEmpty: Boolean) = RmlRelationComparisonWithConstExpr(name, nonEmpty, ComparisonBinOp.NEQ)
}
