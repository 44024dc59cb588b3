/*
 * Relation-expression node that orders an inner expression by one argument; toString shows neither
 * startingFromRelation nor max.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RelationArgument

class RmlOrderExpr(
    val expression: RmlRelationExpression,
    val attr: RelationArgument,
    val startingFromRelation: List<String>,
    val max: Int
) : RmlRelationExpression() {
    override fun toString(): String = "($expression order $attr)"
}
