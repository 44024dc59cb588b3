/*
 * Base for relation arguments, and its toString prints "null" when value returns null.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

sealed class RelationArgument {
    abstract fun value(): String?

    override fun toString(): String {
        return value().toString()
    }
}
