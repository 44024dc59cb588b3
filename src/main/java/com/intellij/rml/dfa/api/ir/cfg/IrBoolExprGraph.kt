package com.intellij.rml.dfa.api.ir.cfg

/**
 * As a data class, two graphs are equal only when the cfg and all three blocks are equal.
 */
data class IrBoolExprGraph(
    val cfg: IrCfgBase,
    val conditionEnter: IrCFGBlock,
    val trueBranch: IrCFGBlock,
    val falseBranch: IrCFGBlock,
)
// IrBoolExprGraph is a sub-graph of a CFG that represents a boolean condition
// conditionEnter is the entry point of that sub-graph
// after evaluation of condition we can move on to trueBranch if condition is true or to falseBranch otherwise
