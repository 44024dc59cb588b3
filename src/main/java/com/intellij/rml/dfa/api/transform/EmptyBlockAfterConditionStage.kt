package com.intellij.rml.dfa.api.transform

import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.ir.cfg.IrCfgCombiner

/**
 * Each branch of a condition goes through a new empty block, so every branch target has the
 * condition block as its only predecessor, and the two branches stay apart even when they lead to
 * the same block.
 */
class EmptyBlockAfterConditionStage : IrTransformStage {
  override val name: String = "Empty block after condition stage"

  override fun transform(cfg: IrCfg): IrCfg {
    val combiner = IrCfgCombiner()
    cfg.graph.nodes().forEach { combiner.addBlock(it) }
    for ((from, to) in cfg.graph.edges()) {
      if (from !in cfg.terminators) combiner.addEdge(from, to)
    }
    for ((block, terminator) in cfg.terminators) {
      val trueBranch = combiner.createEmptyBlock()
      val falseBranch = combiner.createEmptyBlock()
      combiner.addEdge(block, trueBranch)
      combiner.addEdge(trueBranch, terminator.trueBranch)
      combiner.addEdge(block, falseBranch)
      combiner.addEdge(falseBranch, terminator.falseBranch)
      combiner.addTerminator(block, terminator.condition, trueBranch, falseBranch)
    }
    return combiner.build(cfg.cfg.startNode, cfg.cfg.exitNode)
  }
}
