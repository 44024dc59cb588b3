package com.intellij.rml.dfa.api.ir.ast

/**
 * A call of the method with this signature, resolved through the record hierarchy (see
 * IrProject.getTargetsOfVirtualCall). The receiver is the first argument. receiverDeclaredRecord
 * is the receiver's declared record type; without it every method of that signature is a target.
 */
class IrVirtualCallStmt(
    val receiverDeclaredRecord: IrRecordID?,
    val signature: String,
    val arguments: List<VarID>,
    val location: IrLocationID,
) : IrInstruction {
    override fun accept(visitor: IrInstructionsVisitor) {
        visitor.visitVirtualCallStmt(this)
    }

    override fun acceptChildren(visitor: IrVisitor) {
        receiverDeclaredRecord?.accept(visitor)
        arguments.forEach { it.accept(visitor) }
        location.accept(visitor)
    }

    override fun toString(): String = "VIRTUAL_CALL: $signature(${arguments.joinToString()})"
}
