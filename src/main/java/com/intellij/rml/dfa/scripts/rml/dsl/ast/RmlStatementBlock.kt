package com.intellij.rml.dfa.scripts.rml.dsl.ast

/**
 * A sequence of statements run in order; a block is itself a statement, so call(block) nests it.
 */
class RmlStatementBlock(val statements: List<RmlStatement>) : RmlStatement() {
    override fun toString(): String = statements.joinToString("; ")
}
