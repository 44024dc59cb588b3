/*
 * Walks the IR of a control-flow graph and records, per block, which variables are read, which are
 * written and which appear in comparisons; PathSensitivityStage feeds the result into its
 * description. Each override first calls the recursive visitor's method, then appends pairs of the
 * current block and a variable to one of three lists. The lists are public and are never cleared.
 */
package com.intellij.rml.dfa.api.transform

import com.intellij.rml.dfa.api.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.api.ir.ast.IrComparisonCondition
import com.intellij.rml.dfa.api.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.api.ir.ast.IrNewRecordStmt
import com.intellij.rml.dfa.api.ir.ast.IrRecursiveVisitor
import com.intellij.rml.dfa.api.ir.ast.IrStaticCallStmt
import com.intellij.rml.dfa.api.ir.ast.IrStoreStmt
import com.intellij.rml.dfa.api.ir.ast.IrVarDereferenceStmt
import com.intellij.rml.dfa.api.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.api.ir.ast.IrVirtualCallStmt
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.api.ir.cfg.IrCFGBlock

open class ReadWriteCollector : IrRecursiveVisitor() {
  /**
   * Block paired with every recorded entry; because it is lateinit, reading it before any
   * visitBlock call throws.
   */
  protected lateinit var curBlock: IrCFGBlock

  /**
   * A variable read several times appears once per read, in visit order, with no deduplication.
   */
  val reads: MutableList<Pair<IrCFGBlock, VarID>> = mutableListOf()
  val writes: MutableList<Pair<IrCFGBlock, VarID>> = mutableListOf()
  val branches: MutableList<Pair<IrCFGBlock, VarID>> = mutableListOf()

  override fun visitBlock(block: IrCFGBlock) {
    super.visitBlock(block)
    curBlock = block
  }

  override fun visitVarRefExpr(varRef: IrVarRefExpr) {
    super.visitVarRefExpr(varRef)
    reads += curBlock to varRef.v
  }

  override fun visitVarDereferenceStmt(derefStmt: IrVarDereferenceStmt) {
    super.visitVarDereferenceStmt(derefStmt)
    reads += curBlock to derefStmt.v
  }

  override fun visitAssignmentStmt(assignmentStmt: IrAssignmentStmt) {
    super.visitAssignmentStmt(assignmentStmt)
    writes += curBlock to assignmentStmt.v
  }

  /**
   * A load and a record creation write their variable like an assignment; the receivers of loads
   * and stores and the arguments of calls are read.
   */
  override fun visitLoadStmt(stmt: IrLoadStmt) {
    super.visitLoadStmt(stmt)
    writes += curBlock to stmt.v
    reads += curBlock to stmt.receiver
  }

  override fun visitStoreStmt(stmt: IrStoreStmt) {
    super.visitStoreStmt(stmt)
    reads += curBlock to stmt.receiver
  }

  override fun visitStaticCallStmt(stmt: IrStaticCallStmt) {
    super.visitStaticCallStmt(stmt)
    // Each argument is recorded as one read, so a repeated argument gives repeated entries.
    stmt.arguments.forEach { reads += curBlock to it }
  }

  override fun visitVirtualCallStmt(stmt: IrVirtualCallStmt) {
    super.visitVirtualCallStmt(stmt)
    stmt.arguments.forEach { reads += curBlock to it }
  }

  override fun visitNewRecordStmt(stmt: IrNewRecordStmt) {
    super.visitNewRecordStmt(stmt)
    writes += curBlock to stmt.v
  }

  /**
   * Only operands that are plain variable references are recorded: in x < 5 only x becomes a
   * branch entry, and in x < y both variables do.
   */
  override fun visitComparisonCondition(condition: IrComparisonCondition) {
    super.visitComparisonCondition(condition)
    (condition.left as? IrVarRefExpr)?.let { branches += curBlock to it.v }
    (condition.right as? IrVarRefExpr)?.let { branches += curBlock to it.v }
  }
}
