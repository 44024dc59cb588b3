package com.intellij.rml.dfa.relations.dump

import com.intellij.rml.dfa.relations.IRelationsManager
import com.intellij.rml.dfa.relations.RelationSignature
import com.intellij.rml.dfa.repositories.RelationsRepository

/**
 * The base relations that visitors fill in one run. flush stores every one of them in the
 * repository, the empty ones included, so scripts find all their base inputs.
 */
class Dump(private val relationsManager: IRelationsManager, private val repository: RelationsRepository) {
    private val handles = mutableListOf<RelationHandle>()

    fun createRelation(signature: RelationSignature): RelationHandle {
        val handle = RelationHandle(signature, relationsManager.makeEmptyRelation(signature.types))
        handles.add(handle)
        return handle
    }

    fun flush() {
        for (handle in handles) {
            repository.addRelation(handle.signature.name, handle.relation)
        }
    }
}
