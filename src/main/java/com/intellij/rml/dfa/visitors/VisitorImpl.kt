package com.intellij.rml.dfa.visitors

import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.relations.RelationSignature
import com.intellij.rml.dfa.relations.dump.Dump
import com.intellij.rml.dfa.relations.dump.RelationHandle
import com.intellij.rml.dfa.symtable.SymbolTable

/**
 * A visitor that turns tuples of attributes into its output base relations: in the build-domains
 * pass their attributes go into the symbol table, in the other pass their indices into the
 * relations.
 */
abstract class VisitorImpl<T>(private val isForGlobalVisitor: Boolean) : Visitor<T, @JvmSuppressWildcards Map<RelationSignature, RelationHandle>> {
    private var globalAttributesMode = false

    override val name: String
        get() = if (isForGlobalVisitor) "Global visitor" else "Local visitor"

    override fun setGlobalAttributesMode(mode: Boolean) {
        globalAttributesMode = mode
    }

    override fun initRelations(dump: Dump): Map<RelationSignature, RelationHandle> =
        outputRelations.associateWith { dump.createRelation(it) }

    /**
     * A null signature is a relation nobody declared, and a signature outside result is not an
     * output of this visitor: both tuples are skipped.
     */
    protected fun addTuple(symbolTable: SymbolTable, result: Map<RelationSignature, RelationHandle>?, buildDomainsMode: Boolean,
                           signature: RelationSignature?, attributes: List<Attribute>) {
        if (signature == null) return
        if (buildDomainsMode) {
            attributes.forEachIndexed { i, attribute -> symbolTable.addAttribute(attribute, signature.getType(i), globalAttributesMode) }
            return
        }
        val handle = result?.get(signature) ?: return
        handle.addTuple(IntArray(attributes.size) { symbolTable.getAttributeInt(signature.getType(it), attributes[it].key) })
    }
}
