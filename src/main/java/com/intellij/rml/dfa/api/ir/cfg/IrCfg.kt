/*
 * Pairs a control flow graph of IR blocks with each block's terminator and walks the whole
 * structure with an IrVisitor.
 */
package com.intellij.rml.dfa.api.ir.cfg

import com.intellij.rml.dfa.api.ir.ast.IrVisitor
import com.intellij.rml.dfa.utils.graph.ControlFlowGraph

class IrCfg(
    val cfg: ControlFlowGraph<IrCFGBlock>,
    terminators: Map<IrCFGBlock, IrTerminator>
) : IrCfgBase(cfg.graph, terminators) {
    /**
     * Visits every block once: the block, its instructions, then its terminator's condition.
     */
    fun accept(visitor: IrVisitor) {
        for (node in graph.nodes()) {
            visitor.visitBlock(node)
            for (instruction in node.instructions) {
                instruction.accept(visitor)
            }
            terminators[node]?.condition?.accept(visitor)
        }
    }

    /**
     * Empty means one block with no instructions and no edges, so a single block holding
     * instructions is not empty.
     */
    fun isEmpty() = graph.nodes().size == 1 && graph.nodes().first().instructions.isEmpty() && graph.edges().isEmpty()
}
