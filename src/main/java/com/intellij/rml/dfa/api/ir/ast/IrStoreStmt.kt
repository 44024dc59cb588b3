/*
 * Represents a field write as an instruction: accept goes to IrInstructionsVisitor.visitStoreStmt,
 * while acceptChildren visits the receiver, field and stored expression with a plain IrVisitor.
 */
package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.ir.IrLocation

/**
 * receiver.field = e. receiverDeclaredRecord is the receiver's declared record type, when known.
 */
class IrStoreStmt(
    val receiver: VarID,
    val receiverDeclaredRecord: IrRecordID?,
    val field: IrFieldID,
    val e: IrExpr,
    val location: IrLocation,
) : IrInstruction {
    override fun accept(visitor: IrInstructionsVisitor) {
        visitor.visitStoreStmt(this)
    }

    override fun acceptChildren(visitor: IrVisitor) {
        receiver.accept(visitor)
        receiverDeclaredRecord?.accept(visitor)
        field.accept(visitor)
        // The expression is visited last, so a visitor sees the field before the stored value.
        e.accept(visitor)
    }

    override fun toString(): String = "STORE: $receiver.$field = $e"
}
