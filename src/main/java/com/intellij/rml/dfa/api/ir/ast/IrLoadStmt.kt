/*
 * Represents a field read as an instruction, visited through two kinds of visitor: accept goes to
 * IrInstructionsVisitor.visitLoadStmt, while acceptChildren hands each identifier it holds to a
 * plain IrVisitor.
 */
package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.ir.IrLocation

/**
 * v = receiver.field. receiverDeclaredRecord is the receiver's declared record type, when known.
 */
class IrLoadStmt(
    val v: VarID,
    val receiver: VarID,
    val receiverDeclaredRecord: IrRecordID?,
    val field: IrFieldID,
    val location: IrLocation,
) : IrInstruction {
    override fun accept(visitor: IrInstructionsVisitor) {
        visitor.visitLoadStmt(this)
    }

    override fun acceptChildren(visitor: IrVisitor) {
        v.accept(visitor)
        receiver.accept(visitor)
        // When the receiver's type is null, nothing is visited here.
        receiverDeclaredRecord?.accept(visitor)
        field.accept(visitor)
    }

    override fun toString(): String = "LOAD: $v = $receiver.$field"
}
