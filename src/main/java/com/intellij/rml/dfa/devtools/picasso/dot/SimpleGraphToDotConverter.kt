/*
 * Copies a Graph into a DotGraph, using the graph's own node ids, a label from converter and one
 * shape for every node, then adding each edge by id.
 */
package com.intellij.rml.dfa.devtools.picasso.dot

import com.intellij.rml.dfa.utils.graph.Graph

fun <T> convert(
  g: Graph<T>,
  name: String,
  nodeShape: String = "box",
  converter: (T) -> String
): DotGraph {
  val dotGraph = DotGraph(name)
  for (node in g.nodes()) {
    val nodeId = g.getIdByNode(node)
    val dotNode = dotGraph.node(nodeId)
    dotNode[Attribute.LABEL] = converter(node)
    dotNode[Attribute.SHAPE] = nodeShape
  }
  for ((v, to) in g.edges()) {
    with(dotGraph) {
      g.getIdByNode(v).edgeTo(g.getIdByNode(to))
    }
  }

  return dotGraph
}
