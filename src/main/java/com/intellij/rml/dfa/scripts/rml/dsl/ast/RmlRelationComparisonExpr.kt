/*
 * Boolean comparison between two relations given by name, using the operator kept in the base
 * class.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

class RmlRelationComparisonExpr(
    val leftRelName: String,
    val rightRelName: String,
    type: ComparisonBinOp
) : RmlRelationComparisonExprBase(type) {
    override fun toString(): String {
        return "$leftRelName $type $rightRelName"
    }
}
