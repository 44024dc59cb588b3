/*
 * Four-domain relation built from four reified domain types, where project2 removes the second
 * domain and gives a three-domain relation.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.relations.RelationModification
import kotlin.reflect.full.createInstance

class RmlRelation4<T1 : RmlDomainType<*>, T2 : RmlDomainType<*>, T3 : RmlDomainType<*>, T4 : RmlDomainType<*>>(
    name: String,
    domainNames: List<String>,
    modifications: List<RelationModification> = emptyList()
) : RmlRelation(name, domainNames, modifications) {
    companion object {
        inline operator fun <reified T1 : RmlDomainType<*>, reified T2 : RmlDomainType<*>, reified T3 : RmlDomainType<*>, reified T4 : RmlDomainType<*>> invoke(
            name: String
        ): RmlRelation4<T1, T2, T3, T4> {
            // Each createInstance call throws unless the domain class has a constructor that can
            // be called without arguments.
            val list = listOf(
                T1::class.createInstance(),
                T2::class.createInstance(),
                T3::class.createInstance(),
                T4::class.createInstance()
            )
                .map { it.domainTypeName }
            return RmlRelation4<T1, T2, T3, T4>(name, list)
        }
    }

    fun project2(): RmlRelation3<T1, T3, T4> {
        val list = domainNames.toMutableList()
        // For domains [A, B, C, D], this leaves [A, C, D], which is why the result is typed T1,
        // T3, T4.
        list.removeAt(1)
        return RmlRelation3(name, list, listOf(RelationModification.RemoveDomain(1)))
    }
}
