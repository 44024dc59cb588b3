/*
 * Object identifier wrapping an Attribute; as a data class, equality and hashing follow that
 * attribute.
 */
package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.atttributes.Attribute

data class ObjectID(val id: Attribute) : IrIdentifier() {
    override fun accept(visitor: IrVisitor) {
        visitor.visitObjectID(this)
    }

    override fun toString(): String {
        return id.toString()
    }
}
