/*
 * Dereference of v at loc, flagging whether v must be non-null afterwards; children are visited v
 * then loc, but toString prints only loc.
 */
package com.intellij.rml.dfa.api.ir.ast

class IrVarDereferenceStmt(val v: VarID, val loc: ObjectID, val requireNotNullAfterDereference: Boolean) :
  IrInstruction{
  override fun accept(visitor: IrInstructionsVisitor) {
    visitor.visitVarDereferenceStmt(this)
  }

  override fun acceptChildren(visitor: IrVisitor) {
    v.accept(visitor)
    loc.accept(visitor)
  }

  override fun toString(): String = "[GO] VAR_DEREFERENCE: $loc"
}
