/*
 * Applies a unary operator, here only NOT, to one relation expression, printed as NOT(inner).
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

class RmlUnaryExpr(val expression: RmlRelationExpression, val op: RelationUnaryOp) : RmlRelationExpression() {
    enum class RelationUnaryOp {
        NOT
    }

    override fun toString(): String = "$op($expression)"
}
