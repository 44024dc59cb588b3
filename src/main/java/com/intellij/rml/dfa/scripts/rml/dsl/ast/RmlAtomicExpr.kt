package com.intellij.rml.dfa.scripts.rml.dsl.ast

import com.intellij.rml.dfa.scripts.rml.dsl.lang.RelationArgument

/**
 * A use of a relation, one argument per column.
 */
class RmlAtomicExpr(val relationName: String, val arguments: List<RelationArgument>) : RmlRelationExpression() {
    override fun toString(): String = "$relationName(${arguments.joinToString()})"
}
