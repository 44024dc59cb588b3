/*
 * Base relation holding a name, ordered domain names and a list of recorded domain changes.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.lang

import com.intellij.rml.dfa.relations.RelationModification

open class RmlRelation protected constructor(
    val name: String,
    val domainNames: List<String>,
    val modifications: List<RelationModification> = emptyList()
) {
    /**
     * For the name "edge" and domains ["V", "W"], this prints "edge(V, W)".
     */
    override fun toString(): String {
        return "$name(${domainNames.joinToString()})"
    }
}
