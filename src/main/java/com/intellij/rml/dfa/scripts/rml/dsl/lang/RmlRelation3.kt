/*
 * Three-domain relation built from three reified domain types, where extend2 inserts a new domain
 * in second place and gives a four-domain relation.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.relations.RelationModification
import kotlin.reflect.full.createInstance

class RmlRelation3<T1 : RmlDomainType<*>, T2 : RmlDomainType<*>, T3 : RmlDomainType<*>>(
    name: String,
    domainNames: List<String>,
    modifications: List<RelationModification> = emptyList()
) : RmlRelation(name, domainNames, modifications) {
    companion object {
        inline operator fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>> invoke(name: String): RmlRelation3<T1, T2, T3> {
            // Domain names follow the type parameter order T1, T2, T3.
            val list =
                listOf(T1::class.createInstance(), T2::class.createInstance(), T3::class.createInstance())
                    .map { it.domainTypeName }
            return RmlRelation3<T1, T2, T3>(name, list)
        }
    }

    inline fun <reified TNew : RmlDomainType<*>> extend2(): RmlRelation4<T1, TNew, T2, T3> {
        val newDomain = TNew::class.createInstance()
        val newDomains = domainNames.toMutableList()
        // For domains [A, B, C] and new type N, this yields [A, N, B, C], which matches the result
        // order T1, TNew, T2, T3.
        newDomains.add(1, newDomain.domainTypeName)
        return RmlRelation4(
            name,
            newDomains,
            listOf(RelationModification.AddDomain(1, newDomain.domainTypeName))
        )
    }
}
