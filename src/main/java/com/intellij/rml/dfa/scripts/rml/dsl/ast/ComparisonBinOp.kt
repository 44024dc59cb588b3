package com.intellij.rml.dfa.scripts.rml.dsl.ast

/**
 * Compares two whole relations, or a relation with a Boolean (its being non-empty).
 */
enum class ComparisonBinOp(private val symbol: String) {
    EQ("=="),
    NEQ("!=");

    override fun toString(): String = symbol
}
