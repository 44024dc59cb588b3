/*
 * Checks and annotates a compiled statement for semi-naive evaluation of incrementalize loops,
 * using three walks over the tree. The first walk keeps the temp relations that are only ever
 * grown, that is, assigned as an OR or AND of themselves or as a predefined predicate. The second
 * walk computes, for each loop, the relations that depend on that loop's relations, once in full
 * and once skipping those cumulative relations. The third walk tracks loop nesting on a stack and
 * carries the innermost relevant loop up through each expression. It rejects negated
 * incrementalizable operands and sets canBeCached and semiNaive.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.scripts.rml.ast.RelExpr
import com.intellij.rml.dfa.scripts.rml.ast.RelExprBinary
import com.intellij.rml.dfa.scripts.rml.ast.RelExprPredefinedPredicate
import com.intellij.rml.dfa.scripts.rml.ast.RelExprQuantify
import com.intellij.rml.dfa.scripts.rml.ast.RelExprUnary
import com.intellij.rml.dfa.scripts.rml.ast.RelExprVar
import com.intellij.rml.dfa.scripts.rml.ast.Stmt
import com.intellij.rml.dfa.scripts.rml.ast.StmtIncrementalize
import com.intellij.rml.dfa.scripts.rml.ast.StmtRelAssign
import com.intellij.rml.dfa.scripts.rml.ast.StmtVisitor
import com.intellij.rml.dfa.summaries.RmlParseException
import java.util.Stack

/**
 * Builds a fixed point. Starting from the loop's own relations, any assignment inside the loop
 * that reads a relation already in the set adds its target, and passes repeat until one adds
 * nothing. For example, with relations {A} and "C = B" placed before "B = A", the first pass adds
 * B, the second adds C, and the third changes nothing.
 */
private fun getLoopDependentRelations(loop: StmtIncrementalize, exclude: Set<String>): Set<String> {
    val result = mutableSetOf<String>()
    result.addAll(loop.relations)
    var changes = true
    while (changes) {
        changes = false
        loop.accept(object : StmtVisitor() {
            override fun visitRelAssignEnd(stmt: StmtRelAssign) {
                // Targets in exclude are never added by this propagation, although a seeded loop
                // relation stays in the set even when it is also excluded.
                if (stmt.relName in result || stmt.relName in exclude) {
                    return
                }
                var depends = false
                stmt.expr.accept(object : StmtVisitor() {
                    override fun visitVar(expr: RelExprVar) {
                        if (expr.relName in result) {
                            depends = true
                        }
                    }
                })
                if (depends) {
                    result.add(stmt.relName)
                    changes = true
                }
            }
        })
    }
    return result
}

fun checkForSemiNaive(stmt: Stmt, varManager: VariablesManager) {
    // A temp relation stays in this set only if every assignment to it is either OR or AND
    // with itself as the left operand, or a predefined predicate.
    val cumulativeSumRelations: MutableSet<String> = varManager.tempRelations.map { it.name }.toMutableSet()
    val loopDependentRelations = mutableMapOf<StmtIncrementalize, Set<String>>()
    val loopIncrementalizableRelations = mutableMapOf<StmtIncrementalize, Set<String>>()
    stmt.accept(object : StmtVisitor() {
        override fun visitRelAssignEnd(stmt: StmtRelAssign) {
            val expr = stmt.expr
            if (expr is RelExprBinary && (expr.opCode == RelExprBinary.OR || expr.opCode == RelExprBinary.AND)
                && expr.left is RelExprVar && (expr.left as RelExprVar).relName == stmt.relName) {
                return
            }
            if (expr !is RelExprPredefinedPredicate) {
                cumulativeSumRelations.remove(stmt.relName)
            }
        }
    })
    // Needs the finished cumulative set, so it can only run after the first walk has seen every
    // assignment.
    stmt.accept(object : StmtVisitor() {
        override fun visitIncrementalizeEnd(stmt: StmtIncrementalize) {
            loopDependentRelations[stmt] = getLoopDependentRelations(stmt, emptySet())
            // Excluding cumulative relations means a relation that is only grown does not make the
            // relations derived from it incrementalizable.
            loopIncrementalizableRelations[stmt] = getLoopDependentRelations(stmt, cumulativeSumRelations)
        }
    })
    stmt.accept(object : StmtVisitor() {
        // The stack holds the loops enclosing the current node, innermost on top. Each map
        // records, per expression, the innermost such loop that its value depends on.
        val loopStack = Stack<StmtIncrementalize>()
        val closestDependentLoop = mutableMapOf<RelExpr, StmtIncrementalize>()
        val closestIncrementalizableLoop = mutableMapOf<RelExpr, StmtIncrementalize>()
        override fun visitIncrementalizeStart(stmt: StmtIncrementalize): Boolean {
            loopStack.push(stmt)
            return true
        }

        override fun visitIncrementalizeEnd(stmt: StmtIncrementalize) {
            loopStack.pop()
        }

        override fun visitExpr(expr: RelExpr) {
            findClosestLoop(expr, closestDependentLoop)
            findClosestLoop(expr, closestIncrementalizableLoop)
            // Cacheable only inside some loop, and only when none of the expression's variables
            // depend on any enclosing loop.
            expr.canBeCached = (closestDependentLoop[expr] == null) && loopStack.isNotEmpty()
        }

        private fun findClosestLoop(
            expr: RelExpr,
            loopMap: MutableMap<RelExpr, StmtIncrementalize>
        ) {
            var closestLoop: StmtIncrementalize? = null
            for (child in expr.children.filterIsInstance<RelExpr>()) {
                val curLoop = loopMap[child]
                // Keeps the child loop that sits highest on the stack, which is the innermost
                // loop, because indexOf counts from the bottom. A child with no loop never
                // displaces one already found. For example, children mapped to the outer loop
                // (index 0) and the inner loop (index 1) yield the inner loop.
                if (closestLoop != null && (curLoop == null || loopStack.indexOf(
                        curLoop
                    ) <= loopStack.indexOf(closestLoop))
                ) {
                    continue
                }
                closestLoop = curLoop
            }
            if (closestLoop != null) {
                loopMap[expr] = closestLoop
            }
        }

        override fun visitVar(expr: RelExprVar) {
            // Reversed order visits the innermost loop first, so the first match is the closest
            // one. The !! holds because the second walk recorded an entry for every loop.
            for (loop in loopStack.reversed()) {
                if (expr.relName in loopIncrementalizableRelations[loop]!!) {
                    closestIncrementalizableLoop[expr] = loop
                    break
                }
            }

            for (loop in loopStack.reversed()) {
                if (expr.relName in loopDependentRelations[loop]!!) {
                    closestDependentLoop[expr] = loop
                    break
                }
            }
            super.visitVar(expr)
        }

        override fun visitUnaryEnd(expr: RelExprUnary) {
            super.visitUnaryEnd(expr)
            // Any unary node whose operand carries an incrementalizable loop is rejected, unless
            // semi-naive is disabled on that node.
            if (!expr.isDisableSemiNaive && closestIncrementalizableLoop.containsKey(expr)) {
                throw RmlParseException("Negation of incrementalized relation: ${expr.toShortString()}")
            }
        }

        override fun visitQuantifyEnd(expr: RelExprQuantify) {
            super.visitQuantifyEnd(expr)
            // Among quantifiers only FORALL is rejected; other quantifier kinds pass even over
            // incrementalizable relations.
            if (expr.opCode == RelExprQuantify.FORALL && !expr.isDisableSemiNaive
                && closestIncrementalizableLoop.containsKey(expr)) {
                throw RmlParseException("Negation of incrementalized relation: ${expr.toShortString()}")
            }
        }

        override fun visitBinaryEnd(expr: RelExprBinary) {
            super.visitBinaryEnd(expr)
            // Rejects AND_NOT with an incrementalizable right operand, and IMPLICATE with an
            // incrementalizable left operand. Neither is rejected when semi-naive is disabled on
            // the expression.
            if (!expr.isDisableSemiNaive && ((expr.opCode == RelExprBinary.AND_NOT
                        && closestIncrementalizableLoop.containsKey(expr.right))
                        || (expr.opCode == RelExprBinary.IMPLICATE
                        && closestIncrementalizableLoop.containsKey(expr.left)))) {
                throw RmlParseException("Negation of incrementalized relation: ${expr.toShortString()}")
            }
            // AND is marked semi-naive only when both operands map to an incrementalizable
            // loop.
            if (!expr.isDisableSemiNaive && expr.opCode == RelExprBinary.AND
                && closestIncrementalizableLoop.containsKey(expr.left)
                && closestIncrementalizableLoop.containsKey(expr.right)) {
                expr.semiNaive = true
            }
        }
    })
}
