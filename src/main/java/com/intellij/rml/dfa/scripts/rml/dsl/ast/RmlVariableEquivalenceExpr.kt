package com.intellij.rml.dfa.scripts.rml.dsl.ast

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RelationArgument

/**
 * The variable (a Boolean) is 1 where the expression holds and 0 where it does not.
 */
class RmlVariableEquivalenceExpr(val variable: RelationArgument, val expression: RmlRelationExpression) : RmlRelationExpression() {
    override fun toString(): String = "($variable = $expression)"
}
