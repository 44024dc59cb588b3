package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.ir.IrLocation

/**
 * A field of a record; type is set when the field holds records of that type.
 */
class IrFieldDecl(
    override val name: IrFieldID,
    override val location: IrLocation,
    val type: IrRecordID? = null,
) : IrDeclaration {
    override fun accept(visitor: IrVisitor) = visitor.visitFieldDecl(this)

    override fun acceptChildren(visitor: IrVisitor) {
        name.accept(visitor)
        type?.accept(visitor)
    }

    override fun toString(): String = "field $name"
}
