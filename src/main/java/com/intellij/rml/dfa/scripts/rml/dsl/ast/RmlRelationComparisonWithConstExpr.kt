/*
 * Boolean comparison of a named relation with a Boolean constant; it prints the name, the
 * operator, then true or false.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

class RmlRelationComparisonWithConstExpr(
    val relName: String,
    val constant: Boolean,
    type: ComparisonBinOp
) : RmlRelationComparisonExprBase(type) {
    override fun toString(): String {
        return "$relName $type $constant"
    }
}
