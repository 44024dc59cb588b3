package com.intellij.rml.dfa.visitors

import com.intellij.rml.dfa.relations.RelationSignature
import com.intellij.rml.dfa.relations.dump.Dump
import com.intellij.rml.dfa.symtable.SymbolTable

interface Visitor<T, R> {
    abstract val name: String
    abstract val outputRelations: Array<RelationSignature>

    abstract fun initRelations(dump: Dump): R
    /**
     * The result argument is nullable, so implementations of run must handle receiving none.
     */
    abstract fun run(input: T, result: R?, buildDomainsMode: Boolean, symbolTable: SymbolTable)
    abstract fun setGlobalAttributesMode(mode: Boolean)
}
