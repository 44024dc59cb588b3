/*
 * Builds an IrCfg step by step: instructions collect in a pending block, which becomes a new graph
 * node chained after the current exit when a sub-graph is spliced in or when the graph is built.
 * The entry is an empty node created up front, and exitBlock marks the tail where the next block
 * or sub-graph is attached. Boolean expressions come in through simplifyBoolExpr, which hands the
 * work to an IrBoolExprSimplifier and rejoins both outcomes before appending the result, so code
 * added afterwards runs on either path.
 */
package com.intellij.rml.dfa.api.ir.cfg

import com.intellij.rml.dfa.api.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.api.ir.ast.IrExpr
import com.intellij.rml.dfa.api.ir.ast.IrInstruction
import com.intellij.rml.dfa.api.ir.ast.IrReturnStmt
import com.intellij.rml.dfa.api.ir.ast.IrUncontrolledVarStmt
import com.intellij.rml.dfa.api.ir.ast.IrUnknownStmt
import com.intellij.rml.dfa.api.ir.ast.IrVarDereferenceStmt
import com.intellij.rml.dfa.api.ir.ast.IrVarInvalidationStmt
import com.intellij.rml.dfa.api.ir.ast.IrVarMayBeNilAssumptionStmt
import com.intellij.rml.dfa.api.ir.ast.ObjectID
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.utils.graph.ControlFlowGraph
import com.intellij.rml.dfa.utils.graph.GraphBuilder

class IrCfgBuilder {
    companion object {
        fun createEmpty(): IrCfg {
            return IrCfgBuilder().build()
        }
    }

    private val enterBlock: IrCFGBlock = IrCFGBlock.createEmpty()

    private var exitBlock: IrCFGBlock = enterBlock

    private var lastBlock: IrCfgMutableBlock = IrCfgMutableBlock()

    private val terminators = mutableMapOf<IrCFGBlock, IrTerminator>()

    private val graphBuilder = GraphBuilder<IrCFGBlock>()

    init {
        graphBuilder.addNode(enterBlock)
    }

    private fun addSubGraph(cfg: IrCfg) {
        // Pending instructions are flushed first so that they come before the sub-graph; without
        // this they would land after it at the next flush.
        addBlock()
        graphBuilder.addSubGraph(cfg.graph)
        terminators.putAll(cfg.terminators)
        graphBuilder.addEdge(exitBlock, cfg.cfg.startNode)
        exitBlock = cfg.cfg.exitNode
    }

    fun <T> simplifyBoolExpr(
        expr: T,
        simplifier: IrBoolExprSimplifier<T>,
        consumer: (IrCfgBuilder, Boolean) -> Unit,
    ) {
        val boolExprGraph = simplifier.simplifyBoolExpr(expr, consumer)
        val builder = IrCfgCombiner()
        builder.addSubCfg(boolExprGraph.cfg)
        val mergeNode = IrCFGBlock.createEmpty()
        builder.addEdge(boolExprGraph.trueBranch, mergeNode)
        builder.addEdge(boolExprGraph.falseBranch, mergeNode)
        // Both branch exits meet in one empty merge block, which becomes the new exit, so later
        // instructions follow either outcome.
        addSubGraph(builder.build(boolExprGraph.conditionEnter, mergeNode))
    }

    fun addInstruction(inst: IrInstruction) {
        lastBlock.addInstruction(inst)
    }

    fun addVarMayBeNilAssumptionStmt(v: VarID) {
        addInstruction(IrVarMayBeNilAssumptionStmt(v))
    }

    fun addVarDereferenceStmt(
        v: VarID,
        loc: ObjectID,
        requireNotNullAfterDereference: Boolean,
    ) {
        addInstruction(IrVarDereferenceStmt(v, loc, requireNotNullAfterDereference))
    }

    fun addUncontrolledVarStmt(v: VarID) {
        addInstruction(IrUncontrolledVarStmt(v))
    }

    fun addUnknownStmt(info: String?) {
        addInstruction(IrUnknownStmt(info))
    }

    fun addAssignmentStmt(v: VarID, e: IrExpr) {
        addInstruction(IrAssignmentStmt(v, e))
    }

    fun addVarInvalidationStmt(v: VarID) {
        addInstruction(IrVarInvalidationStmt(v))
    }

    fun addReturnStmt(expr: IrExpr) {
        addInstruction(IrReturnStmt(expr))
    }

    private fun addBlock() {
        if (lastBlock.size() == 0) { // last block empty, do not add it
            return
        }
        val newExitBlock = lastBlock.toIrCfgBlock()
        // A flushed block is a straight-line successor of the previous exit and gets no
        // terminator.
        graphBuilder.addEdge(exitBlock, newExitBlock)
        exitBlock = newExitBlock
        lastBlock = IrCfgMutableBlock()
    }

    fun build(): IrCfg {
        addBlock()
        // If no instruction was ever added, enterBlock is both start and exit; createEmpty returns
        // exactly that.
        return IrCfg(ControlFlowGraph(graphBuilder.graph, enterBlock, exitBlock), terminators)
    }
}

fun buildCfg(builder: IrCfgBuilder.() -> Unit): IrCfg {
    val cfgBuilder = IrCfgBuilder()
    cfgBuilder.builder()
    return cfgBuilder.build()
}
