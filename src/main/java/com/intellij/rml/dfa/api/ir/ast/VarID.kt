/*
 * Wraps an Attribute as an IR identifier that dispatches to visitVarID and prints as that
 * attribute.
 */
package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.atttributes.Attribute

data class VarID(val id: Attribute) : IrIdentifier() {
    override fun accept(visitor: IrVisitor) {
        visitor.visitVarID(this)
    }

    override fun toString(): String {
        return "$id"
    }
}
