/*
 * Relation expression choosing between two branch expressions by a condition, printed in If and
 * Else form.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

class RmlIfExpr(
    val condition: RmlCondition,
    val trueBranch: RmlRelationExpression,
    val falseBranch: RmlRelationExpression
) : RmlRelationExpression() {
    override fun toString(): String = "If ($condition) { $trueBranch } Else { $falseBranch }"
}
