/*
 * Builds a six-domain relation from its type arguments alone. Because invoke is inline with
 * reified parameters, it can reach each type's class at the call site. It then creates a throwaway
 * instance of each class only to read its domain type name.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import kotlin.reflect.full.createInstance

class RmlRelation6<
        T1 : RmlDomainType<*>,
        T2 : RmlDomainType<*>,
        T3 : RmlDomainType<*>,
        T4 : RmlDomainType<*>,
        T5 : RmlDomainType<*>,
        T6 : RmlDomainType<*>>
(
    name: String,
    domainNames: List<String>,
) : RmlRelation(name, domainNames) {

    companion object {
        inline operator fun
                <reified T1 : RmlDomainType<*>,
                reified T2 : RmlDomainType<*>,
                reified T3 : RmlDomainType<*>,
                reified T4 : RmlDomainType<*>,
                reified T5 : RmlDomainType<*>,
                reified T6 : RmlDomainType<*>>
                invoke(name: String): RmlRelation6<T1, T2, T3, T4, T5, T6> {
            val t1 = T1::class.createInstance()
            val t2 = T2::class.createInstance()
            val t3 = T3::class.createInstance()
            val t4 = T4::class.createInstance()
            val t5 = T5::class.createInstance()
            val t6 = T6::class.createInstance()
            // Position i of the name list matches Ti: with T1 = A through T6 = F, the list holds
            // A's name first and F's name last.
            return RmlRelation6(name, listOf(t1, t2, t3, t4, t5, t6).map { it.domainTypeName })
        }
    }
}
