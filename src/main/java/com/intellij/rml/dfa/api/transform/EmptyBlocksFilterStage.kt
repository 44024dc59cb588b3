package com.intellij.rml.dfa.api.transform

import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.ir.cfg.IrCfgCombiner

/**
 * Removes the empty blocks that only pass control on; removing a block links its predecessors to
 * its successors. The start and exit blocks, condition blocks, branch targets and empty loops
 * stay.
 */
class EmptyBlocksFilterStage : IrTransformStage {
  override val name: String = "Empty blocks filter stage"

  override fun transform(cfg: IrCfg): IrCfg {
    val combiner = IrCfgCombiner()
    combiner.addSubCfg(cfg)
    val branchTargets = cfg.terminators.values.flatMap { listOf(it.trueBranch, it.falseBranch) }.toSet()
    for (block in cfg.graph.nodes()) {
      if (block.instructions.isEmpty() && block != cfg.cfg.startNode && block != cfg.cfg.exitNode &&
          block !in cfg.terminators && block !in branchTargets && block !in cfg.graph[block]) {
        combiner.removeBlock(block)
      }
    }
    return combiner.build(cfg.cfg.startNode, cfg.cfg.exitNode)
  }
}
