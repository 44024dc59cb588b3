package com.intellij.rml.dfa.relations.dump

import com.intellij.rml.dfa.relations.IRelation
import com.intellij.rml.dfa.relations.RelationSignature

/**
 * Collects the tuples of one base relation, starting from the empty relation.
 */
class RelationHandle internal constructor(val signature: RelationSignature, relation: IRelation) {
    var relation: IRelation = relation
        private set

    /**
     * The values are symbol-table indices, one per domain of the signature.
     */
    fun addTuple(tuple: IntArray) {
        relation = relation.addTuple(tuple)
    }
}
