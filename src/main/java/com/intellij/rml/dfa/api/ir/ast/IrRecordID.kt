package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.atttributes.Attribute

/**
 * Names a record; equal exactly when the attributes are equal.
 */
data class IrRecordID(val attr: Attribute) : IrIdentifier() {
    override fun accept(visitor: IrVisitor) {
        visitor.visitIdentifier(this)
    }

    override fun toString(): String = attr.toString()
}
