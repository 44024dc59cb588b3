package com.intellij.rml.dfa.scripts.rml.profiler.tree

import com.intellij.rml.dfa.symtable.SymbolTable
import com.intellij.rml.dfa.utils.MetaInfo

val domainInfoCaption = "Domain info"

fun getProfileDomainInfo(symbolTable: SymbolTable): MetaInfo {
    val caption = domainInfoCaption
    val domainInfo = symbolTable.availableDomainTypes
        .map {
            it.name to symbolTable.getAttributesInfo(it).numOfAttributes
        }
        .sortedBy { it.first }
        .map { it.first to it.second.toString() }
    return MetaInfo(caption, domainInfo)
}
