/*
 * Translates one function's control-flow graph into a flat list of DFATuple facts. translate first
 * gives each block a start and an exit statement number through translateBlock, and the subclass's
 * instruction translator writes per-instruction facts into the same IrTranslationContext. It then
 * emits jump facts between block exit and start statements, condition facts for every terminator,
 * the function's start and exit statements, integer constants and predefined relations. All state
 * lives in the one context held by the instance. Nothing here resets it between calls to
 * translate.
 */
package com.intellij.rml.dfa.api.translator

import com.intellij.rml.dfa.api.ir.ast.IrComparisonCondition
import com.intellij.rml.dfa.api.ir.ast.IrCondition
import com.intellij.rml.dfa.api.ir.ast.IrConstExpr
import com.intellij.rml.dfa.api.ir.ast.IrConstantCondition
import com.intellij.rml.dfa.api.ir.ast.IrEqualityKind
import com.intellij.rml.dfa.api.ir.ast.IrExpr
import com.intellij.rml.dfa.api.ir.ast.IrRecursiveVisitor
import com.intellij.rml.dfa.api.ir.ast.IrType
import com.intellij.rml.dfa.api.ir.ast.IrUnsupportedCondition
import com.intellij.rml.dfa.api.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.api.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.api.rml.DFAConstants
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra
import com.intellij.rml.dfa.api.rml.input.InputRelationsInitial
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.summaries.DFAInternalException

abstract class IrCFGToRMLTranslator {
  /**
   * Called once per instruction in translateBlock. It receives the shared context, so it should
   * add its facts there.
   */
  protected abstract fun getInstructionTranslator(ctx: IrTranslationContext): IrInstructionTranslator

  /**
   * Shared by block numbering, jump and condition emission, and the tuples getter.
   */
  private val ctx = IrTranslationContext()

  fun translate(function: Attribute, cfg: IrCfg): List<DFATuple> {
    // Numbering must run over every block before the edge pass, because getStartStmt and
    // getExitStmt read the maps this pass fills.
    for (block in cfg.graph.nodes()) {
      translateBlock(block, ctx)
    }

    for (block in cfg.graph.nodes()) {
      val blockExitStmt = getExitStmt(block).stmtAttr()
      val terminator = cfg.terminators[block]
      if (terminator != null) {
        // The successor set must equal exactly the two branch targets. If both branches name the
        // same block, the set has one element, so the graph must have exactly one successor.
        if (cfg.graph[block] != setOf(terminator.trueBranch, terminator.falseBranch)) {
          throw DFAInternalException("Terminator branches must correspond to outgoing nodes")
        }
        for (to in cfg.graph[block]) {
          val toStmt = getStartStmt(to).stmtAttr()
          // Marks, for each successor, whether it is the true target, so the two jumps of a
          // conditional block differ only in this flag.
          val isTrue = (to == terminator.trueBranch).boolAttr()
          ctx.addTuple(InputRelations.conditionalJump, blockExitStmt, toStmt, terminator.condition.obj.id, isTrue)
        }
      } else {
        // A block with no successors, such as the exit block, emits no jump.
        for (to in cfg.graph[block]) {
          ctx.addTuple(InputRelations.unconditionalJump, blockExitStmt, getStartStmt(to).stmtAttr())
        }
      }
    }

    for (terminator in cfg.terminators.values) {
      val condition = terminator.condition

      if (condition is IrComparisonCondition) {
        val left = condition.left
        val right = condition.right

        // Ordering comparisons whose operands are not both Integer or Boolean are flagged
        // unsupported. Processing then continues into the operand-shape checks below.
        if (condition.kind != IrEqualityKind.EQ && condition.kind != IrEqualityKind.NEQ) {
          if ((left.type != IrType.Integer && left.type != IrType.Boolean)
              || (right.type != IrType.Integer && right.type != IrType.Boolean)) {
            ctx.addTuple(InputRelations.unsupportedCondition, condition.obj.id)
          }
        }

        // Each recognised shape yields two facts: the true branch with the comparison kind, and
        // the false branch with kind.invert(). So for x == c, the false branch records x with EQ
        // inverted and c.
        if (left is IrVarRefExpr && right is IrConstExpr) {
          ctx.addTuple(
            InputRelations.comparisonWithConstCondition,
            condition.obj.id, Attribute(DFAConstants.trueValue), left.v.id, right.valueAttr(), condition.kind.attr()
          )
          ctx.addTuple(
            InputRelations.comparisonWithConstCondition,
            condition.obj.id, Attribute(DFAConstants.falseValue), left.v.id, right.valueAttr(), condition.kind.invert().attr()
          )
        } else if (left is IrConstExpr && right is IrVarRefExpr) {
          ctx.addTuple(
            InputRelations.comparisonWithConstCondition,
            condition.obj.id, Attribute(DFAConstants.trueValue), right.v.id, left.valueAttr(), condition.kind.flip().attr()
          )
          ctx.addTuple(
            InputRelations.comparisonWithConstCondition,
            condition.obj.id, Attribute(DFAConstants.falseValue), right.v.id, left.valueAttr(), condition.kind.flip().invert().attr()
          )
        } else if (left is IrVarRefExpr && right is IrVarRefExpr) {
          ctx.addTuple(
            InputRelations.comparisonWithVarCondition,
            condition.obj.id, Attribute(DFAConstants.trueValue), left.v.id, right.v.id, condition.kind.attr()
          )
          ctx.addTuple(
            InputRelations.comparisonWithVarCondition,
            condition.obj.id, Attribute(DFAConstants.falseValue), left.v.id, right.v.id, condition.kind.invert().attr()
          )
        } else {
          ctx.addTuple(InputRelations.unsupportedCondition, condition.obj.id)
        }
      } else if (condition is IrConstantCondition) {
        // Records which branch a constant condition always takes.
        ctx.addTuple(InputRelations.constantCondition, condition.obj.id, condition.branch.boolAttr())
      } else if (condition is IrUnsupportedCondition) {
        ctx.addTuple(InputRelations.unsupportedCondition, condition.obj.id)
      }
    }

    // The function's entry is the first statement of the start node, and its exit is the last
    // statement of the exit node.
    ctx.addTuple(InputRelations.startStmt, function, getStartStmt(cfg.cfg.startNode).stmtAttr())
    ctx.addTuple(InputRelations.exitStmt, function, getExitStmt(cfg.cfg.exitNode).stmtAttr())

    addConstants(cfg)
    addPredefinedRelations(ctx)
    return ctx.tuples
  }

  /**
   * The !! throws if translateBlock never numbered the block.
   */
  private fun getStartStmt(block: IrCFGBlock): Int = ctx.blockStartStmt[block]!!

  private fun getExitStmt(block: IrCFGBlock): Int = ctx.blockExitStmt[block]!!

  /**
   * Gathers every integer constant the visitor reaches. For constants used directly as comparison
   * operands, it also adds value + 1 and value - 1, so x < 5 contributes 6 and 4. linkedSetOf
   * drops duplicates and keeps first-seen order.
   */
  private fun addConstants(cfg: IrCfg) {
    val intConstants = linkedSetOf<Int>()
    cfg.accept(object : IrRecursiveVisitor() {
      override fun visitCondition(condition: IrCondition) {
        super.visitCondition(condition)
        if (condition is IrComparisonCondition) {
          visitComparisonArgument(condition.left)
          visitComparisonArgument(condition.right)
        }
      }

      // Records the neighbouring values of integer constants used in comparisons
      private fun visitComparisonArgument(expr: IrExpr) {
        if (expr is IrConstExpr && expr.type == IrType.Integer) {
          // Plain Int arithmetic, so Int.MAX_VALUE + 1 wraps to Int.MIN_VALUE.
          intConstants += expr.value.toInt() + 1
          intConstants += expr.value.toInt() - 1
        }
      }

      override fun visitIrConstExpr(constExpr: IrConstExpr) {
        if (constExpr.type == IrType.Integer) {
          intConstants += constExpr.value.toInt()
        }
      }
    })

    for (i in intConstants) {
      // Emits one integerConstant fact per distinct value, written as its decimal string.
      ctx.addTuple(InputRelationsInitial.integerConstant, Attribute("$i"))
    }
  }

  /**
   * The pre-increment reserves a fresh number for the block's first instruction. nextNode is
   * called only between instructions, never before the first. An empty block gets the same number
   * as both its start and its exit.
   */
  private fun translateBlock(cfgBlock: IrCFGBlock, ctx: IrTranslationContext) {
    ctx.blockStartStmt[cfgBlock] = ++ctx.curStmt
    var first = true
    for (inst in cfgBlock.instructions) {
      if (!first) {
        ctx.nextNode()
      }
      first = false
      inst.accept(getInstructionTranslator(ctx))
    }
    ctx.blockExitStmt[cfgBlock] = ctx.curStmt
  }

  /**
   * Exposes the shared context's tuples, including those from earlier translate calls.
   */
  val tuples: List<DFATuple>
    get() = ctx.tuples

  companion object {
    /**
     * The predefined constants and the comparison kinds, which every function's facts refer to.
     */
    fun addPredefinedRelations(ctx: IrTranslationContext) {
      for (a in DFAConstants.allConstants) {
        ctx.addTuple(InputRelationsExtra.predefinedConstant, Attribute(a))
      }
      // The lambdas route both relation arities into ctx. processComparisonBasicRelations stays
      // independent of the context and can feed other consumers.
      processComparisonBasicRelations({ relation, a -> ctx.addTuple(relation, a) }, { relation, a, b -> ctx.addTuple(relation, a, b) })
    }

    /**
     * For every IrEqualityKind, it emits the kind paired with its inverse and with its flip, using
     * toString names. It also marks the kind with consumer1 when isMasterComparison holds, so each
     * kind produces two or three calls.
     */
    fun processComparisonBasicRelations(
      consumer1: (RmlRelation1<*>, Attribute) -> Unit,
      consumer2: (RmlRelation2<*, *>, Attribute, Attribute) -> Unit
    ) {
      for (comp in IrEqualityKind.values()) {
        consumer2(InputRelationsInitial.invertedComparison, Attribute(comp.toString()), Attribute(comp.invert().toString()))
        consumer2(InputRelationsInitial.flippedComparison, Attribute(comp.toString()), Attribute(comp.flip().toString()))
        if (comp.isMasterComparison())
          consumer1(InputRelationsInitial.masterComparison, Attribute(comp.toString()))
      }
    }
  }

}
