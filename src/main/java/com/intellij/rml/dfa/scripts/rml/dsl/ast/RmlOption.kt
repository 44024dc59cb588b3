/*
 * AST node for a declared option; the default value is an Int even when the type is BOOLEAN.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

class RmlOption(val name: String, val defaultValue: Int, val type: Type) {
    enum class Type {
        INT,
        BOOLEAN
    }

    override fun toString(): String {
        return "option $name=$defaultValue"
    }
}
