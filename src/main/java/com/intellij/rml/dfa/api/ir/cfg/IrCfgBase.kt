/*
 * Pairs a graph of IR blocks with the terminator for each branching block.
 */
package com.intellij.rml.dfa.api.ir.cfg

import com.intellij.rml.dfa.utils.graph.Graph

open class IrCfgBase(
    val graph: Graph<IrCFGBlock>,
    val terminators: Map<IrCFGBlock, IrTerminator>,
)
