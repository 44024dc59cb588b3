package com.intellij.rml.dfa.devtools.picasso.graph

import com.intellij.rml.dfa.devtools.picasso.dot.DotGraph

/**
 * Draws the control-flow graphs of analysed functions from their RML facts, one call of
 * addBasicInfo per function (the context); build gives all of them in one picture.
 */
interface ControlFlowGraphBuilder {
  /**
   * statementRanges gives the source lines shown on each statement's node.
   */
  fun addBasicInfo(context: String, tuplesProvider: RelationDFATuplesProvider, statementRanges: Map<Int, List<String>>?)

  fun build(): DotGraph
}
