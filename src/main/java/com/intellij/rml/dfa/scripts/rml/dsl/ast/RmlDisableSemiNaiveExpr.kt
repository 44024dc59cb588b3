package com.intellij.rml.dfa.scripts.rml.dsl.ast

/**
 * The wrapped expression is evaluated naively, so it may negate an incrementalized relation.
 */
class RmlDisableSemiNaiveExpr(val expression: RmlRelationExpression) : RmlRelationExpression() {
    override fun toString(): String = "disableSemiNaive { $expression }"
}
