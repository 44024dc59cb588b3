package com.intellij.rml.dfa.scripts.rml.dsl.ast

/**
 * relationName(variables) := expression, or relationName(variables) |= expression when unite is
 * set, so the relation keeps its tuples and gains the new ones.
 */
class RmlRelationAssignStatement(
    val relationName: String,
    val variables: List<String>,
    val expression: RmlRelationExpression,
    val unite: Boolean
) : RmlStatement() {
    override fun toString(): String =
        "$relationName(${variables.joinToString()}) ${if (unite) "|=" else ":="} $expression"
}
