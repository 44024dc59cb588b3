/*
 * Relation expression joining two operands with OR, AND or IMPLICATE; toString prints it as (left
 * op right).
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

class RmlBinaryExpr(
    val left: RmlRelationExpression,
    val right: RmlRelationExpression,
    val op: RelationBinOp
) : RmlRelationExpression() {
    enum class RelationBinOp {
        OR, AND, IMPLICATE
    }

    override fun toString(): String = "($left $op $right)"
}
