/*
 * Reserves a relation name and builds a one-domain relation under it; isFakeRelation recognises
 * that name by exact string match.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.relations.RelationModification
import kotlin.reflect.full.createInstance

/**
 * The backslash keeps the dollar sign literal instead of starting a string template.
 */
const val emptyRelationName = "\$emptyRelation"
fun isFakeRelation(relationName: String): Boolean {
    return relationName == emptyRelationName
}

inline fun<reified T: RmlDomainType<*>> emptyRelation(): RmlRelation1<T> {
    val domain = T::class.createInstance()

    return RmlRelation1<T>(
        emptyRelationName,
        listOf(domain.domainTypeName),
        listOf(RelationModification.AddDomain(0, domain.domainTypeName))
    )
}
