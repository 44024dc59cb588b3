package com.intellij.rml.dfa.api.ir.ast

/**
 * A call of one known function; arguments go to its parameters in order. location names the
 * call site.
 */
class IrStaticCallStmt(val callee: IrFunctionID, val arguments: List<VarID>, val location: IrLocationID) : IrInstruction {
    override fun accept(visitor: IrInstructionsVisitor) {
        visitor.visitStaticCallStmt(this)
    }

    override fun acceptChildren(visitor: IrVisitor) {
        callee.accept(visitor)
        arguments.forEach { it.accept(visitor) }
        location.accept(visitor)
    }

    override fun toString(): String = "CALL: $callee(${arguments.joinToString()})"
}
