/*
 * Metadata instruction for an unrecognised statement; non-null debugInfo is appended to its text,
 * and it has no children.
 */
package com.intellij.rml.dfa.api.ir.ast

class IrUnknownStmt(val debugInfo: String?) : IrMetadataStmt() {
  override fun accept(visitor: IrInstructionsVisitor) {
    visitor.visitUnknownStmt(this)
  }

  override fun acceptChildren(visitor: IrVisitor) {
  }

  override fun toString(): String = "UNKNOWN_STMT" + (if (debugInfo != null) ": $debugInfo" else "")
}
