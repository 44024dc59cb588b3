/*
 * Declares a relation spanning five domains, named only through its type arguments. The
 * companion's invoke lets callers write RmlRelation5<A, B, C, D, E>(name). It builds one instance
 * of each domain type and passes their domain type names to RmlRelation in type-argument order.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import kotlin.reflect.full.createInstance

class RmlRelation5<
        T1 : RmlDomainType<*>,
        T2 : RmlDomainType<*>,
        T3 : RmlDomainType<*>,
        T4 : RmlDomainType<*>,
        T5 : RmlDomainType<*>>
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
                reified T5 : RmlDomainType<*>>
                invoke(name: String): RmlRelation5<T1, T2, T3, T4, T5> {
            // createInstance needs a constructor with no required parameters; any domain class
            // without one makes it throw.
            val t1 = T1::class.createInstance()
            val t2 = T2::class.createInstance()
            val t3 = T3::class.createInstance()
            val t4 = T4::class.createInstance()
            val t5 = T5::class.createInstance()
            return RmlRelation5(name, listOf(t1, t2, t3, t4, t5).map { it.domainTypeName })
        }

    }
}
