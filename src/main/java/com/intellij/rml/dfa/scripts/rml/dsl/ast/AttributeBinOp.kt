package com.intellij.rml.dfa.scripts.rml.dsl.ast

/**
 * Compares two attribute values; toString gives the operator's symbol.
 */
enum class AttributeBinOp(private val symbol: String) {
    EQ("=="),
    NEQ("!="),
    LT("<"),
    GT(">"),
    LTEQ("<="),
    GTEQ(">=");

    /**
     * The logical negation: a value fails this operator exactly when it passes the reversed one.
     */
    fun reverse(): AttributeBinOp = when (this) {
        EQ -> NEQ
        NEQ -> EQ
        LT -> GTEQ
        GT -> LTEQ
        LTEQ -> GT
        GTEQ -> LT
    }

    override fun toString(): String = symbol
}
