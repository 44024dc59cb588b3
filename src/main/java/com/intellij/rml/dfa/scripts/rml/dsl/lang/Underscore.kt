package com.intellij.rml.dfa.scripts.rml.dsl.lang

/**
 * Carries no value: value() is null.
 */
class Underscore : RelationArgument() {
    override fun value(): String? = null
}
