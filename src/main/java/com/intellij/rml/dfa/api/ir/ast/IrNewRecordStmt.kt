package com.intellij.rml.dfa.api.ir.ast

/**
 * v = new record. The created instance is named by its creation site, location.
 */
class IrNewRecordStmt(val v: VarID, val record: IrRecordID, val location: IrLocationID) : IrInstruction {
    override fun accept(visitor: IrInstructionsVisitor) {
        visitor.visitNewRecordStmt(this)
    }

    override fun acceptChildren(visitor: IrVisitor) {
        v.accept(visitor)
        record.accept(visitor)
        location.accept(visitor)
    }

    override fun toString(): String = "NEW: $v = $record()"
}
