/*
 * Relation-expression node that applies a predicate from RelExprPredefinedPredicate.Predicates to
 * an ordered list of arguments.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

import com.intellij.rml.dfa.scripts.rml.ast.RelExprPredefinedPredicate
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RelationArgument

class RmlPredefinedPredicateExpr(
    val predicate: RelExprPredefinedPredicate.Predicates,
    val arguments: List<RelationArgument>
) : RmlRelationExpression() {
    override fun toString(): String {
        // Prints the enum constant's name, then the comma-separated arguments, e.g. P(a, b).
        return "$predicate(${arguments.joinToString()})"
    }
}
