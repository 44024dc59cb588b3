/*
 * Rebuilds a control-flow graph in path-sensitive form: PathSensitiveCfgProcessor builds a graph
 * of context nodes, each mapped back to an original block, and transform carries the branch
 * conditions over to those contexts. The inputs are the collector's reads, writes and compared
 * variables, plus two jumps per branching block, one to each target. If the processor gives no
 * result, a warning is logged and the input graph is returned unchanged.
 */
package com.intellij.rml.dfa.api.transform

import com.intellij.openapi.diagnostic.Logger
import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.api.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.ir.cfg.IrTerminator
import com.intellij.rml.dfa.summaries.DFAInternalException
import com.intellij.rml.dfa.ui.DummyThreadCallback

/**
 * The factory is called once per transform; since ReadWriteCollector is open, a subclass can be
 * supplied.
 */
class PathSensitivityStage(
  var readWriteCollector: () -> ReadWriteCollector,
  private val cancellation: Cancellation = DummyThreadCallback(),
) : IrTransformStage {
  constructor(cancellation: Cancellation) : this({ ReadWriteCollector() }, cancellation)

  override val name: String = "Path sensitive stage"

  companion object {
    private val LOG = Logger.getInstance(PathSensitivityStage::class.java)
  }

  override fun transform(cfg: IrCfg): IrCfg {
    // A fresh collector and jump list are used per call because their lists only grow.
    val collector = readWriteCollector()
    cfg.accept(collector)
    val conditionalJump = mutableListOf<Pair<IrCFGBlock, IrCFGBlock>>()

    for ((pred, terminator) in cfg.terminators) {
      conditionalJump += pred to terminator.trueBranch
      conditionalJump += pred to terminator.falseBranch
    }

    val description = PathSensitiveCfgDescription(
      reads = collector.reads,
      writes = collector.writes,
      branches = collector.branches,
      conditionalJumps = conditionalJump,
      splitNodes = emptyList(),
    )

    val (pathSensitiveCfg, originalNode) =
      PathSensitiveCfgProcessor(
        cfg.cfg,
        description,
        IrCFGBlock::createEmpty,
        contextSensitivity = true,
        cancellation,
      ).buildPathSensitiveCfg() ?: run {
        LOG.warn("Path sensitive stage finished unsuccessfully, skip it")
        return cfg
      }

    // Only contexts whose original block ends in a branch get a terminator; each keeps the
    // original condition and points at the successor contexts that stand for the true and false
    // targets.
    val terminators = buildMap<IrCFGBlock, IrTerminator> {
      for (context in pathSensitiveCfg.graph.nodes()) {
        val original = originalNode[context] ?: throw IllegalStateException()
        val originalTerminator = cfg.terminators[original] ?: continue
        // If several successors map to the same target block, the first one found is used.
        val trueBranchContext = pathSensitiveCfg.graph[context].firstOrNull { n ->
          originalNode[n] == originalTerminator.trueBranch
        }

        val falseBranchContext = pathSensitiveCfg.graph[context].firstOrNull { n ->
          originalNode[n] == originalTerminator.falseBranch
        }
        if (trueBranchContext != null && falseBranchContext != null) {
          this[context] = IrTerminator(originalTerminator.condition, trueBranchContext, falseBranchContext)
        } else {
          throw DFAInternalException()
        }
      }
    }

    return IrCfg(pathSensitiveCfg, terminators)
  }
}
