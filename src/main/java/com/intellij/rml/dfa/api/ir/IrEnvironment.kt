package com.intellij.rml.dfa.api.ir

import com.intellij.rml.dfa.api.ir.ast.IrDeclaration
import com.intellij.rml.dfa.api.ir.ast.IrIdentifier
import com.intellij.rml.dfa.api.ir.ast.IrRecordDecl
import com.intellij.rml.dfa.atttributes.Attribute

/**
 * The names the program declares, each in a scope: null for the program level, a top-level
 * declaration's name for what is declared inside it. locations gives the source location of the
 * attributes that stand for located objects.
 */
class IrEnvironment(locations: Map<Attribute, IrLocation> = emptyMap()) {
    private val scopes = mutableMapOf<IrIdentifier?, MutableMap<IrIdentifier, IrDeclaration>>()

    val locations: MutableMap<Attribute, IrLocation> = locations.toMutableMap()

    /**
     * The first declaration of a name in a scope stays, so a later one with the same name no longer
     * resolves to itself.
     */
    fun declare(declaration: IrDeclaration, scope: IrIdentifier?, name: IrIdentifier = declaration.name) {
        scopes.getOrPut(scope) { mutableMapOf() }.putIfAbsent(name, declaration)
    }

    operator fun plusAssign(other: IrEnvironment) {
        for ((scope, names) in other.scopes) {
            names.forEach { (name, declaration) -> declare(declaration, scope, name) }
        }
        other.locations.forEach { (attr, location) -> locations.putIfAbsent(attr, location) }
    }

    /**
     * Looks in scope, then, when scope is a record, in its super records, and last at the program
     * level.
     */
    fun resolve(identifier: IrIdentifier, scope: IrIdentifier?): IrDeclaration? {
        scopes[scope]?.get(identifier)?.let { return it }
        if (scope == null) return null
        (scopes[null]?.get(scope) as? IrRecordDecl)?.superRecords?.forEach { superRecord ->
            resolve(identifier, superRecord)?.let { return it }
        }
        return scopes[null]?.get(identifier)
    }
}
