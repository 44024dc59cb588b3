/*
 * Builds a relation typed over seven domains. Only the domain names reach RmlRelation, so the
 * seven type arguments serve purely as compile-time labels on the result.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import kotlin.reflect.full.createInstance

class RmlRelation7<
        T1 : RmlDomainType<*>,
        T2 : RmlDomainType<*>,
        T3 : RmlDomainType<*>,
        T4 : RmlDomainType<*>,
        T5 : RmlDomainType<*>,
        T6 : RmlDomainType<*>,
        T7 : RmlDomainType<*>>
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
                reified T6 : RmlDomainType<*>,
                reified T7 : RmlDomainType<*>>
                invoke(name: String): RmlRelation7<T1, T2, T3, T4, T5, T6, T7> {
            // The explicit RmlDomainType<*> annotations only widen the static type. Each instance
            // is still built through its class's no-argument or all-optional constructor, and
            // createInstance throws when no such constructor exists.
            val t1: RmlDomainType<*> = T1::class.createInstance()
            val t2: RmlDomainType<*> = T2::class.createInstance()
            val t3: RmlDomainType<*> = T3::class.createInstance()
            val t4: RmlDomainType<*> = T4::class.createInstance()
            val t5: RmlDomainType<*> = T5::class.createInstance()
            val t6: RmlDomainType<*> = T6::class.createInstance()
            val t7: RmlDomainType<*> = T7::class.createInstance()
            // Each instance is dropped once its domainTypeName is read. The list keeps
            // type-argument order, so the relation's k-th domain is Tk's name.
            return RmlRelation7(name, listOf(t1, t2, t3, t4, t5, t6, t7).map { it.domainTypeName })
        }
    }
}
