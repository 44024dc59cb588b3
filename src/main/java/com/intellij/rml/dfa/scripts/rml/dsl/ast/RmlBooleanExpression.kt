package com.intellij.rml.dfa.scripts.rml.dsl.ast

/**
 * A condition on control variables or whole relations, as opposed to a relation expression.
 */
sealed class RmlBooleanExpression

/**
 * Reads a control variable (an option or a flag); nonzero counts as true.
 */
class RmlBooleanVar(val name: String) : RmlBooleanExpression() {
    override fun toString(): String = name
}
