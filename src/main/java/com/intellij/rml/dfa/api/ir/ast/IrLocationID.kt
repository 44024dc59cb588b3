package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.api.ir.IrLocation
import com.intellij.rml.dfa.atttributes.Attribute

/**
 * An object of the program that stands at a source location, such as a call site or the record
 * created there.
 */
data class IrLocationID(val attr: Attribute, val location: IrLocation) : IrIdentifier() {
    override fun accept(visitor: IrVisitor) {
        visitor.visitIdentifier(this)
    }

    override fun toString(): String = attr.toString()
}
