package com.intellij.rml.dfa.scripts.rml.dsl.ast

/**
 * Sets a control variable (a flag or option) to a Boolean value.
 */
class RmlVariableAssignStatement(val variable: RmlBooleanVar, val value: Boolean) : RmlStatement() {
    override fun toString(): String = "$variable := $value"
}
