package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.ir.IrProject

/**
 * Implementation of visitor dispatching,
 * it manages visiting of all instructions and expressions in all ASTs of an instruction
 * recursively
 */
open class IrRecursiveVisitor : IrVisitorAdapter() {
  /**
   * Each generic hook descends through acceptChildren, so nested expressions and identifiers are
   * reached.
   */
  override fun visitInstruction(instruction: IrInstruction) = instruction.acceptChildren(this)
  override fun visitCondition(condition: IrCondition) = condition.acceptChildren(this)

  override fun visitExpr(expr: IrExpr) = expr.acceptChildren(this)

  override fun visitProject(project: IrProject) = project.acceptChildren(this)

  /**
   * Each declaration first goes to the visitDeclaration hook and is then descended into, whatever
   * the hook does.
   */
  override fun visitFunctionDecl(decl: IrFunctionDecl) {
    super.visitFunctionDecl(decl)
    decl.acceptChildren(this)
  }

  override fun visitRecordDecl(decl: IrRecordDecl) {
    super.visitRecordDecl(decl)
    decl.acceptChildren(this)
  }

  override fun visitFieldDecl(decl: IrFieldDecl) {
    super.visitFieldDecl(decl)
    decl.acceptChildren(this)
  }
}
