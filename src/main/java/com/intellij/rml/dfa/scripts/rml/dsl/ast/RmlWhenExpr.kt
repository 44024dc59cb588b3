package com.intellij.rml.dfa.scripts.rml.dsl.ast

/**
 * The branches of a When in the order written; ExpressionBuilder turns it into nested If/Else at
 * once, so it never reaches the translator.
 */
class RmlWhenExpr(
    val branches: List<Pair<RmlCondition, RmlRelationExpression>>,
    val defaultExpr: RmlRelationExpression
)
