package com.intellij.rml.dfa.impl.summaries

import com.intellij.rml.dfa.domains.Domain
import com.intellij.rml.dfa.domains.DomainType
import com.intellij.rml.dfa.relations.IRelation
import com.intellij.rml.dfa.relations.IRelationsManager
import com.intellij.rml.dfa.symtable.SymbolTable

/**
 * The attributes of a type that are kept when relations move between symbol tables.
 */
fun interface AttributesFilter {
  fun getRelation(manager: IRelationsManager, symbolTable: SymbolTable, type: DomainType, domains: Array<Domain>): IRelation
}
