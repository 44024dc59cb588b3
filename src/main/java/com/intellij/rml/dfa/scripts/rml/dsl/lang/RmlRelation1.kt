/*
 * Single-domain relation whose type parameter carries its domain type. The companion invoke builds
 * it from the reified type, and extend2 turns it into a two-domain relation.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.relations.RelationModification
import kotlin.reflect.full.createInstance

class RmlRelation1<T : RmlDomainType<*>>(
    name: String,
    domainNames: List<String>,
    modifications: List<RelationModification> = emptyList()
) : RmlRelation(name, domainNames, modifications) {
    companion object {
        inline operator fun <reified T : RmlDomainType<*>> invoke(name: String): RmlRelation1<T> {
            // Creates a throwaway instance only to read its domainTypeName.
            val list = listOf(T::class.createInstance()).map { it.domainTypeName }
            return RmlRelation1<T>(name, list)
        }
    }

    inline fun <reified TNew : RmlDomainType<*>> extend2(): RmlRelation2<T, TNew> {
        val newDomain = TNew::class.createInstance()
        val newDomains = domainNames.toMutableList()
        // Index 1 is just after the single existing domain, and the matching AddDomain step is
        // appended after any earlier modifications.
        newDomains.add(1, newDomain.domainTypeName)
        return RmlRelation2(
            name, newDomains,
            modifications + listOf(RelationModification.AddDomain(1, newDomain.domainTypeName))
        )
    }
}
