package com.intellij.rml.dfa.api.transform

import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.ir.cfg.IrCfgCombiner

/**
 * A condition block that holds instructions keeps them, and its terminator moves to a new empty
 * block that follows it. The branch then is a statement of its own, after the instructions that
 * compute the condition.
 */
class EmptyBlockBeforeConditionStage : IrTransformStage {
  override val name: String = "Empty block before condition stage"

  override fun transform(cfg: IrCfg): IrCfg {
    val combiner = IrCfgCombiner()
    cfg.graph.nodes().forEach { combiner.addBlock(it) }
    for ((from, to) in cfg.graph.edges()) {
      if (from !in cfg.terminators || from.instructions.isEmpty()) combiner.addEdge(from, to)
    }
    var exitBlock = cfg.cfg.exitNode
    for ((block, terminator) in cfg.terminators) {
      var conditionBlock = block
      if (block.instructions.isNotEmpty()) {
        conditionBlock = combiner.createEmptyBlock()
        combiner.addEdge(block, conditionBlock)
        cfg.graph[block].forEach { combiner.addEdge(conditionBlock, it) }
        if (block == exitBlock) exitBlock = conditionBlock
      }
      combiner.addTerminator(conditionBlock, terminator.condition, terminator.trueBranch, terminator.falseBranch)
    }
    return combiner.build(cfg.cfg.startNode, exitBlock)
  }
}
