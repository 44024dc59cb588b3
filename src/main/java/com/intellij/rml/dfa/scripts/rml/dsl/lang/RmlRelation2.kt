/*
 * Two-domain relation built from two reified domain types, where project2 drops the second domain
 * and yields a one-domain relation.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.relations.RelationModification
import kotlin.reflect.full.createInstance

class RmlRelation2<T1 : RmlDomainType<*>, T2 : RmlDomainType<*>>(
    name: String,
    domainNames: List<String>,
    modifications: List<RelationModification> = emptyList()
) : RmlRelation(name, domainNames, modifications) {
    companion object {
        inline operator fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>> invoke(name: String): RmlRelation2<T1, T2> {
            val list = listOf(T1::class.createInstance(), T2::class.createInstance()).map { it.domainTypeName }
            return RmlRelation2<T1, T2>(name, list)
        }
    }

    fun project2(): RmlRelation1<T1> {
        val list = domainNames.toMutableList()
        // For domains [A, B], this leaves [A] and records RemoveDomain(1), which matches the
        // result type RmlRelation1<T1>.
        list.removeAt(1)
        return RmlRelation1(name, list, listOf(RelationModification.RemoveDomain(1)))
    }
}
