/*
 * Collects one DOT cluster per addBasicInfo call into a single shared graph, which build returns.
 * Statements come from jump, entry and exit tuples and gain extra label lines from source ranges
 * and from nodeRelations. Node ids come from a counter kept across calls, so clusters from
 * different functions never share an id.
 */
package com.intellij.rml.dfa.devtools.picasso.graph

import com.intellij.rml.dfa.api.rml.DFAConstants
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.devtools.picasso.dot.Attribute as DotAttribute
import com.intellij.rml.dfa.devtools.picasso.dot.DotGraph
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation

/**
 * Draws a function as a cluster with a box per statement (its number, source lines, entry or exit
 * mark, and the tuples of nodeRelations that name the statement) and an edge per jump, conditional
 * ones labelled true or false.
 */
open class CFGBuilder(private val nodeRelations: List<RmlRelation>) : ControlFlowGraphBuilder {
  private val graph = DotGraph("cfg")
  private var functions = 0
  /**
   * Next free node id, shared by all functions drawn into this graph.
   */
  private var nodes = 0

  override fun addBasicInfo(context: String, tuplesProvider: RelationDFATuplesProvider, statementRanges: Map<Int, List<String>>?) {
    fun tuples(relation: RmlRelation) = tuplesProvider.getTuples(relation.name).orEmpty()

    // Ordered by the Attribute comparison, which fixes the order in which node ids are handed out.
    val statements = sortedMapOf<Attribute, MutableList<String>>()
    fun statement(stmt: Attribute) = statements.getOrPut(stmt) { mutableListOf() }

    // Unconditional jumps get no label; a conditional jump is labelled true only when
    // attributes[3] equals trueValue, and any other value gives false.
    val jumps = tuples(InputRelations.unconditionalJump).map { Triple(it.attributes[0], it.attributes[1], null) } +
                tuples(InputRelations.conditionalJump).map {
                  Triple(it.attributes[0], it.attributes[1], (it.attributes[3].key == DFAConstants.trueValue).toString())
                }
    for ((from, to) in jumps) {
      statement(from)
      statement(to)
    }
    tuples(InputRelations.startStmt).forEach { statement(it.attributes[1]) += "ENTER NODE" }
    tuples(InputRelations.exitStmt).forEach { statement(it.attributes[1]) += "EXIT NODE" }
    val statementDomain = S().domainTypeName
    for (relation in nodeRelations) {
      // Relations without a statement column are skipped; the first such column is used.
      val column = relation.domainNames.indexOf(statementDomain).takeIf { it >= 0 } ?: continue
      // A plain lookup, not statement(), so tuples about a statement with no jump, entry or exit
      // fact are dropped.
      tuples(relation).forEach { statements[it.attributes[column]]?.add(it.toString()) }
    }

    val cluster = graph.cluster("${functions++}")
    cluster.run { setAttribute(DotAttribute.LABEL, context.escape()) }
    val ids = statements.keys.associateWith { nodes++ }
    for ((stmt, lines) in statements) {
      val node = cluster.node(ids.getValue(stmt))
      // Only numeric statement keys can have source ranges; other keys, or a null map, add no
      // lines.
      val range = stmt.key.toIntOrNull()?.let { statementRanges?.get(it) }.orEmpty()
      node[DotAttribute.LABEL] = (listOf(stmt.key) + range + lines).joinToString("\n")
      node[DotAttribute.SHAPE] = "box"
    }
    for ((from, to, label) in jumps) {
      val edge = with(graph) { ids.getValue(from).edgeTo(ids.getValue(to)) }
      label?.let { edge[DotAttribute.LABEL] = it }
    }
  }

  override fun build(): DotGraph = graph
}
