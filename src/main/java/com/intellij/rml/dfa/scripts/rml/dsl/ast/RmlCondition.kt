package com.intellij.rml.dfa.scripts.rml.dsl.ast

/**
 * The condition of an If: either a Boolean one, which picks a branch as a whole, or a relation,
 * which picks a branch tuple by tuple.
 */
sealed class RmlCondition {
    class BooleanCondition(val expr: RmlBooleanExpression) : RmlCondition() {
        override fun toString(): String = expr.toString()
    }

    class RelationCondition(val expr: RmlRelationExpression) : RmlCondition() {
        override fun toString(): String = expr.toString()
    }
}
