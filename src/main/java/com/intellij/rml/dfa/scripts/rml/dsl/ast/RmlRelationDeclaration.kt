/*
 * Declares a relation by name, with its ordered domain names and a list of modifications; toString
 * leaves the modifications out.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

import com.intellij.rml.dfa.relations.RelationModification

class RmlRelationDeclaration(
    val relationName: String,
    val domainNames: List<String>,
    val modifications: List<RelationModification>
) {
    override fun toString(): String {
        return "Decl $relationName(${domainNames.joinToString()})"
    }
}
