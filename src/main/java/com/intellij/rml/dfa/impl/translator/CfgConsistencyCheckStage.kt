package com.intellij.rml.dfa.impl.translator

import com.intellij.openapi.diagnostic.Logger
import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.transform.IrTransformStage

/**
 * Checks the CFG as the front end built it and gives it back unchanged: the start and exit blocks
 * belong to the graph, and each block with a terminator has exactly its two branches as
 * successors. A CFG that fails cannot be translated.
 */
class CfgConsistencyCheckStage : IrTransformStage {
  override val name: String = "CFG consistency check stage"

  companion object {
    val LOG = Logger.getInstance(CfgConsistencyCheckStage::class.java)
  }

  override fun transform(cfg: IrCfg): IrCfg {
    val blocks = cfg.graph.nodes()
    val problem = when {
      cfg.cfg.startNode !in blocks -> "start block is not in the graph"
      cfg.cfg.exitNode !in blocks -> "exit block is not in the graph"
      else -> cfg.terminators.entries.firstOrNull { (block, terminator) ->
        block !in blocks || cfg.graph[block] != setOf(terminator.trueBranch, terminator.falseBranch)
      }?.let { (block, terminator) -> "successors of the block of condition ${terminator.condition} are not its branches:\n$block" }
    }
    if (problem != null) {
      LOG.error("Inconsistent CFG: $problem")
      throw DfaInternalException("Inconsistent CFG: $problem")
    }
    return cfg
  }
}
