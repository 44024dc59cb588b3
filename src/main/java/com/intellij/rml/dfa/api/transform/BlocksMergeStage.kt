package com.intellij.rml.dfa.api.transform

import com.intellij.rml.dfa.api.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.ir.cfg.IrCfgCombiner

/**
 * Merges each chain of blocks that control always runs through from first to last into one block
 * with all their instructions. A block joins its predecessor when it is that predecessor's only
 * successor and the predecessor is its only predecessor; condition blocks and the start block
 * join nothing, so branches stay where they are.
 */
class BlocksMergeStage : IrTransformStage {
  override val name: String = "Blocks merge stage"

  override fun transform(cfg: IrCfg): IrCfg {
    val graph = cfg.graph
    val predecessors = graph.edges().groupBy({ it.second }, { it.first })
    fun joinsPredecessor(block: IrCFGBlock): Boolean {
      val predecessor = predecessors[block]?.singleOrNull() ?: return false
      return block != cfg.cfg.startNode && block !in cfg.terminators && predecessor != block &&
        predecessor !in cfg.terminators && graph[predecessor].size == 1
    }

    val merged = mutableMapOf<IrCFGBlock, IrCFGBlock>()
    for (head in graph.nodes().filterNot { joinsPredecessor(it) }) {
      val chain = generateSequence(head) { block -> graph[block].singleOrNull()?.takeIf { joinsPredecessor(it) } }.toList()
      val block = if (chain.size == 1) head else IrCFGBlock(chain.flatMap { it.instructions })
      chain.forEach { merged[it] = block }
    }
    fun mergedBlock(block: IrCFGBlock) = merged[block] ?: block

    val combiner = IrCfgCombiner()
    graph.nodes().forEach { combiner.addBlock(mergedBlock(it)) }
    for ((from, to) in graph.edges()) {
      if (!joinsPredecessor(to)) combiner.addEdge(mergedBlock(from), mergedBlock(to))
    }
    for ((block, terminator) in cfg.terminators) {
      combiner.addTerminator(mergedBlock(block), terminator.condition, mergedBlock(terminator.trueBranch), mergedBlock(terminator.falseBranch))
    }
    return combiner.build(mergedBlock(cfg.cfg.startNode), mergedBlock(cfg.cfg.exitNode))
  }
}
