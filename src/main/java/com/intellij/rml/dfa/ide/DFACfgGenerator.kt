/*
 * Builds a control-flow graph from relation tuples and renders it to SVG bytes. Each addTuples
 * call gives the shared graph builder a tuple lookup by relation name, plus the statement ranges
 * that the subclass computes, and returns this so calls can chain. generateFile then builds the
 * graph, converts it to DOT and renders it.
 */
package com.intellij.rml.dfa.ide

import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.atttributes.DFARelationInfo
import com.intellij.rml.dfa.devtools.picasso.dot.DotCLI
import com.intellij.rml.dfa.devtools.picasso.graph.ControlFlowGraphBuilder
import com.intellij.rml.dfa.devtools.picasso.graph.RelationDFATuplesProvider

abstract class DFACfgGenerator(
  val project: Project,
  private val graphBuilder: ControlFlowGraphBuilder,
) {

  /**
   * Null is allowed, and the empty provider returns it.
   */
  protected abstract fun computeStatementRange(relations: Map<String, DFARelationInfo>): Map<Int, List<String>>?

  fun addTuples(tuples: Map<String, DFARelationInfo>, context: String): DFACfgGenerator {
    val tuplesProvider = RelationDFATuplesProvider { relName -> tuples[relName]?.tuples }
    val ranges = computeStatementRange(tuples)
    graphBuilder.addBasicInfo(context, tuplesProvider, ranges)
    return this
  }

  fun generateFile(): ByteArray {
    val dot = graphBuilder.build().toDot()
    return DotCLI.run(dot, "svg")
  }
}
