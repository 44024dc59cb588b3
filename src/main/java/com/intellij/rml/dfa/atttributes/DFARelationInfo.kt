/*
 * Snapshot of one relation for display. The secondary constructor reads from an IRelation its
 * domain names, its variable dependencies for context-type domains, up to maxNumOfTuples rows
 * turned into DFATuples, and its tuple and BDD node counts. plus joins two snapshots of the same
 * relation.
 */
package com.intellij.rml.dfa.atttributes

import com.intellij.rml.dfa.domains.DomainType
import com.intellij.rml.dfa.relations.IRelation
import com.intellij.rml.dfa.symtable.SymbolTable
import com.intellij.rml.dfa.utils.formatNumber

class DFARelationInfo(
  val function: Attribute?,
  val relationName: String,
  val domainNames: List<String>,
  val varDependencies: List<List<Int>?>,
  val tuples: List<DFATuple>,
  val numOfTuples: Long,
  val numOfBDDNodes: Long,
) {
  constructor(
    relation: IRelation,
    relationName: String,
    function: Attribute?,
    symbolTable: SymbolTable,
    maxNumOfTuples: Int,
  ) : this(
    function,
    relationName,
    relation.domainTypes.map { it.name },
    relation.domainTypes.mapIndexed { idx, type ->
      if (type.isContextType()) {
        relation.getVarsDependencies(idx)
      }
      else {
        // Non-context domains get null, and missing row values become the "*" wildcard.
        return@mapIndexed null
      }
    },
    relation.getAttributes(maxNumOfTuples, symbolTable).map { row ->
      DFATuple(relationName, function, row.map { it ?: Attribute("*") })
    },
    relation.numOfTuples,
    relation.numOfBDDNodes
  )

  /**
   * The function is kept only when both sides agree. Names and dependencies come from the left
   * side, tuples are joined, and counts are added.
   */
  operator fun plus(info: DFARelationInfo) =
    DFARelationInfo(
      if (function == info.function) function else null,
      relationName,
      domainNames,
      varDependencies,
      tuples + info.tuples,
      numOfTuples + info.numOfTuples,
      numOfBDDNodes + info.numOfBDDNodes
    )

  override fun toString() = "$relationName (${numOfTuples.formatNumber()} tuples; ${numOfBDDNodes.formatNumber()} nodes)"
}
