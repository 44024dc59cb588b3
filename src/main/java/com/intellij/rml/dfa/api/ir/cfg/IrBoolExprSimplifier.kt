/*
 * Lowers a parsed boolean expression into a control flow graph that evaluates it with
 * short-circuiting, giving one entry block and separate blocks reached when it is true or false.
 * Subclasses supply two things: parse, which turns a source expression into an IrBoolExpr tree of
 * Not, And, Or and Condition nodes, and translate, which handles one leaf. The private
 * simplifyBoolExpr recurses over that tree and splices the sub-graphs together with IrCfgCombiner.
 * The public overload then hangs per-outcome code from a consumer after the matching branch.
 */
package com.intellij.rml.dfa.api.ir.cfg

import com.intellij.rml.dfa.api.ir.ast.IrCondition

abstract class IrBoolExprSimplifier<T> {
    abstract fun parse(expr: T): IrBoolExpr<T>

    /**
     * Writes the instructions that compute one leaf into builder, and returns the condition that
     * the block ending those instructions branches on.
     */
    abstract fun translate(condition: T, builder: IrCfgBuilder): IrCondition

    /**
     * Invariant: after visiting block, first block is executed if condition is true and second block is executed if condition is false.
     */
    private fun simplifyBoolExpr(expr: IrBoolExpr<T>): IrBoolExprGraph {
        when (expr) {
            is IrBoolExpr.Not -> {
                // Not adds no blocks: it reuses the operand's graph with the two exits swapped.
                val operandGraph = simplifyBoolExpr(expr.operand)
                return IrBoolExprGraph(
                    operandGraph.cfg,
                    operandGraph.conditionEnter,
                    operandGraph.falseBranch,
                    operandGraph.trueBranch
                )
            }
            is IrBoolExpr.And -> {
                val builder = IrCfgCombiner()
                val leftOperandGraph = simplifyBoolExpr(expr.left)
                val rightOperandGraph = simplifyBoolExpr(expr.right)
                builder.addSubCfg(leftOperandGraph.cfg)
                builder.addSubCfg(rightOperandGraph.cfg)
                // The right operand runs only when the left is true, so for a && b a false a skips
                // b. Both false exits then rejoin in one fresh block.
                builder.addEdge(leftOperandGraph.trueBranch, rightOperandGraph.conditionEnter)
                val falseBranchMergeNode = IrCFGBlock.createEmpty()
                builder.addEdge(leftOperandGraph.falseBranch, falseBranchMergeNode)
                builder.addEdge(rightOperandGraph.falseBranch, falseBranchMergeNode)
                return IrBoolExprGraph(
                    builder.build(),
                    leftOperandGraph.conditionEnter,
                    rightOperandGraph.trueBranch,
                    falseBranchMergeNode
                )
            }
            is IrBoolExpr.Or -> {
                val builder = IrCfgCombiner()
                val leftOperandGraph = simplifyBoolExpr(expr.left)
                val rightOperandGraph = simplifyBoolExpr(expr.right)
                builder.addSubCfg(leftOperandGraph.cfg)
                builder.addSubCfg(rightOperandGraph.cfg)
                // This mirrors And: the right operand runs only when the left is false, and both
                // true exits rejoin in the new block.
                builder.addEdge(leftOperandGraph.falseBranch, rightOperandGraph.conditionEnter)
                val trueBranchMergeNode = IrCFGBlock.createEmpty()
                builder.addEdge(leftOperandGraph.trueBranch, trueBranchMergeNode)
                builder.addEdge(rightOperandGraph.trueBranch, trueBranchMergeNode)
                return IrBoolExprGraph(
                    builder.build(),
                    leftOperandGraph.conditionEnter,
                    trueBranchMergeNode,
                    rightOperandGraph.falseBranch
                )
            }
            is IrBoolExpr.Condition -> {
                val conditionBuilder = IrCfgBuilder()
                val irCondition = translate(expr.condition, conditionBuilder)
                val conditionCfg = conditionBuilder.build()
                val trueBranch = IrCFGBlock.createEmpty()
                val falseBranch = IrCFGBlock.createEmpty()
                val builder = IrCfgCombiner()

                builder.addSubCfg(conditionCfg)
                builder.addBlock(trueBranch)
                builder.addBlock(falseBranch)

                // The terminator keyed on the exit block chooses which of these two edges is
                // taken, based on irCondition.
                builder.addEdge(conditionCfg.cfg.exitNode, trueBranch)
                builder.addEdge(conditionCfg.cfg.exitNode, falseBranch)
                builder.addTerminator(conditionCfg.cfg.exitNode, irCondition, trueBranch, falseBranch)

                return IrBoolExprGraph(builder.build(), conditionCfg.cfg.startNode, trueBranch, falseBranch)
            }
        }
    }

    fun simplifyBoolExpr(
        expr: T,
        consumer: IrCfgBuilder.(Boolean) -> Unit = {},
    ): IrBoolExprGraph {
        val boolExpr = parse(expr)
        val boolExprGraph = simplifyBoolExpr(boolExpr)
        val builder = IrCfgCombiner()
        builder.addSubCfg(boolExprGraph.cfg)
        // The consumer runs in two fresh builders, once with true and once with false. With the
        // default empty consumer, each resulting cfg is a single empty block.
        val trueBranchCfg = buildCfg { consumer(this, true) }
        val falseBranchCfg = buildCfg { consumer(this, false) }
        builder.addSubCfg(trueBranchCfg)
        builder.addSubCfg(falseBranchCfg)
        builder.addEdge(boolExprGraph.trueBranch, trueBranchCfg.cfg.startNode)
        builder.addEdge(boolExprGraph.falseBranch, falseBranchCfg.cfg.startNode)
        // Callers continue from the exits of the consumer graphs, not from the bare branch blocks.
        return IrBoolExprGraph(
            builder.build(),
            boolExprGraph.conditionEnter,
            trueBranchCfg.cfg.exitNode,
            falseBranchCfg.cfg.exitNode,
        )
    }
}
