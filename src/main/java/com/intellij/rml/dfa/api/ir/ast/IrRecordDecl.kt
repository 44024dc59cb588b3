package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.ir.IrLocation

/**
 * A record type. virtualMethods maps a method signature to the function that implements it in
 * this record; a sub-record overrides a method by mapping the same signature.
 */
class IrRecordDecl(
    override val name: IrRecordID,
    override val location: IrLocation,
    val superRecords: Collection<IrRecordID>,
    val fields: List<IrFieldDecl>,
    val virtualMethods: Map<String, IrFunctionID>,
) : IrTopLevelDecl {
    override fun accept(visitor: IrVisitor) = visitor.visitRecordDecl(this)

    override fun acceptChildren(visitor: IrVisitor) {
        name.accept(visitor)
        superRecords.forEach { it.accept(visitor) }
        fields.forEach { it.accept(visitor) }
        virtualMethods.values.forEach { it.accept(visitor) }
    }

    override fun toString(): String = "record $name"
}
