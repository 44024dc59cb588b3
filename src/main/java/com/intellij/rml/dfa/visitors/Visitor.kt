/*
 * Defines a pass that builds a result of type R from a dump, then runs inputs of type T against
 * it.
 */
package com.intellij.rml.dfa.visitors

import com.intellij.rml.dfa.relations.RelationSignature
import com.intellij.rml.dfa.relations.dump.Dump
import com.intellij.rml.dfa.symtable.SymbolTable

interface Visitor<T, R> {
    val name: String
    val outputRelations: Array<RelationSignature>

    fun initRelations(dump: Dump): R
    /**
     * The result parameter is nullable, so a call may pass no result at all.
     */
    fun run(input: T, result: R?, buildDomainsMode: Boolean, symbolTable: SymbolTable)
    fun setGlobalAttributesMode(mode: Boolean)
}
