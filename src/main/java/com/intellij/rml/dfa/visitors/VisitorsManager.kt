package com.intellij.rml.dfa.visitors

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.relations.dump.Dump
import com.intellij.rml.dfa.summaries.WrongAttributeException
import com.intellij.rml.dfa.symtable.SymbolTable

class VisitorsManager<T, R> {
    private val visitors = mutableListOf<Visitor<T, R>>()

    fun addVisitor(visitor: Visitor<T, R>) {
        visitors.add(visitor)
    }

    fun getAvailableVisitors(): Collection<Visitor<T, R>> = visitors

    /**
     * In build-domains mode the visitors only fill the symbol table. Otherwise they fill the
     * provider's base relations, which are then stored in its repository. A tuple with an unknown
     * attribute ends that visitor's run with a warning.
     */
    fun run(input: T, symbolTable: SymbolTable, visitors: Collection<Visitor<T, R>>, provider: RMLInstancesProvider,
            buildDomainsMode: Boolean) {
        if (buildDomainsMode) {
            visitors.forEach { it.run(input, null, true, symbolTable) }
            return
        }
        val dump = Dump(provider.relationsManager, provider.relationsRepository)
        for (visitor in visitors) {
            try {
                visitor.run(input, visitor.initRelations(dump), false, symbolTable)
            }
            catch (e: WrongAttributeException) {
                provider.showWrongAttributeWarning(e, null)
            }
        }
        dump.flush()
    }
}
