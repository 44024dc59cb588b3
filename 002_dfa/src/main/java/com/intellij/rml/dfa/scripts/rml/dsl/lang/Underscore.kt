package com.intellij.rml.dfa.scripts.rml.dsl.lang

/**
 * Carries no value: both the constructor argument and value() are null.
 */
class Underscore : RelationArgument(null) {
    override fun value(): String? = null
}
