/*
 * Builds a control flow graph step by step. Blocks and edges go into a GraphBuilder, and
 * conditional terminators are kept per condition block, with reverse maps from each branch target
 * back to its condition block. Sub-graphs can be merged in along with their terminators.
 * removeBlock uses the reverse maps to retarget a terminator when one of its branch targets is
 * dropped. build then wraps the collected graph and terminators, with or without enter and exit
 * blocks.
 */
package com.intellij.rml.dfa.api.ir.cfg

import com.intellij.rml.dfa.api.ir.ast.IrCondition
import com.intellij.rml.dfa.utils.graph.ControlFlowGraph
import com.intellij.rml.dfa.utils.graph.GraphBuilder

class IrCfgCombiner {
    private val terminators: MutableMap<IrCFGBlock, IrTerminator> = mutableMapOf()
    /**
     * Reverse index from a branch target to the condition block whose terminator names it; a later
     * addTerminator with the same target overwrites the entry.
     */
    private val trueBranchToConditionBlock: MutableMap<IrCFGBlock, IrCFGBlock> = mutableMapOf()
    private val falseBranchToConditionBlock: MutableMap<IrCFGBlock, IrCFGBlock> = mutableMapOf()


    private val graphBuilder = GraphBuilder<IrCFGBlock>()

    /**
     * Copies the sub-graph's nodes and edges, then re-registers each of its terminators so that
     * the reverse maps cover them too.
     */
    fun addSubCfg(cfg: IrCfgBase) {
        graphBuilder.addSubGraph(cfg.graph)
        for ((conditionBlock, terminator) in cfg.terminators)
            addTerminator(conditionBlock, terminator.condition, terminator.trueBranch, terminator.falseBranch)
    }

    fun addEdge(from: IrCFGBlock, to: IrCFGBlock) {
        graphBuilder.addEdge(from, to)
    }

    fun addBlock(block: IrCFGBlock) {
        graphBuilder.addNode(block)
    }

    fun getBlocks() = graphBuilder.nodes

    fun getOutgoingBlocks(block: IrCFGBlock) = graphBuilder.outgoingNodes(block)

    fun getIncomingNodes(block: IrCFGBlock) = graphBuilder.incomingNodes(block)


    fun build() = IrCfgBase(graphBuilder.graph, terminators)

    /**
     * Uses the same graph and terminators as build(), but fixes the given blocks as enter and
     * exit.
     */
    fun build(enterBlock: IrCFGBlock, exitBlock: IrCFGBlock) =
        IrCfg(
            ControlFlowGraph(graphBuilder.graph, enterBlock, exitBlock),
            terminators
        )


    fun createEmptyBlock(): IrCFGBlock {
        val block = IrCFGBlock.createEmpty()
        graphBuilder.addNode(block)
        return block
    }

    /**
     * @return true if the block was removed, false otherwise
     */
    fun removeBlock(block: IrCFGBlock): Boolean {
        // A block that no terminator names as a branch is simply removed from the graph.
        if (block !in trueBranchToConditionBlock && block !in falseBranchToConditionBlock) {
            graphBuilder.removeNode(block)
            return true
        } else if (graphBuilder.outgoingNodes(block).size == 1) {
            val next = graphBuilder.outgoingNodes(block).first()
            val conditionBlock =
                if (block in trueBranchToConditionBlock) trueBranchToConditionBlock[block]!!
                else falseBranchToConditionBlock[block]!!

            val terminator = terminators[conditionBlock]!!

            graphBuilder.removeNode(block)

            val newTerminator: IrTerminator
            if (block in trueBranchToConditionBlock) {
                trueBranchToConditionBlock.remove(block)
                trueBranchToConditionBlock[next] = conditionBlock
                newTerminator = IrTerminator(terminator.condition, next, terminator.falseBranch)
            } else {
                falseBranchToConditionBlock.remove(block)
                falseBranchToConditionBlock[next] = conditionBlock
                newTerminator = IrTerminator(terminator.condition, terminator.trueBranch, next)
            }
            terminators[conditionBlock] = newTerminator
            return true
        }

        return false
    }

    fun addTerminator(conditionBlock: IrCFGBlock, condition: IrCondition, trueBranch: IrCFGBlock, falseBranch: IrCFGBlock) {
        terminators[conditionBlock] = IrTerminator(condition, trueBranch, falseBranch)
        trueBranchToConditionBlock[trueBranch] = conditionBlock
        falseBranchToConditionBlock[falseBranch] = conditionBlock
    }
}
