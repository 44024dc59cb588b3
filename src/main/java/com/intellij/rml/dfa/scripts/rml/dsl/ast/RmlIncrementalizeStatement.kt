/*
 * AST node for an incrementalize statement: the relations it covers, plus an init block and a loop
 * block kept apart.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

class RmlIncrementalizeStatement(
    val relationNames: List<String>,
    val initBlock: RmlStatementBlock,
    val loopBlock: RmlStatementBlock
) : RmlStatement() {
    override fun toString(): String {
        // joinToString uses its default separator, so names print as "a, b".
        return "Incrementalize(${relationNames.joinToString()})" +
                " init { $initBlock } loop { $loopBlock }"
    }
}
