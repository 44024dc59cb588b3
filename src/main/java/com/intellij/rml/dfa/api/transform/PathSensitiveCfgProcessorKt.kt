@file:JvmName("PathSensitiveCfgProcessorKt")

package com.intellij.rml.dfa.api.transform

import com.intellij.rml.dfa.utils.graph.ControlFlowGraph
import com.intellij.rml.dfa.utils.graph.map

/**
 * Returns null when the Int-based build fails. Each Int node is cloned once, so copies of one
 * original become distinct objects.
 */
fun <NodeT : CloneableNode<NodeT>, ID> PathSensitiveCfgProcessor<NodeT, ID>.buildPathSensitiveCfg():
  Pair<ControlFlowGraph<NodeT>, Map<NodeT, NodeT>>? {
  val (pathSensitiveIntGraph, originalIntNode) =
    buildPathSensitiveCfgInt() ?: return null

  // Map Int nodes to NodeT nodes
  val nodeMapping = originalIntNode.mapValues { it.value.clone() }
  val pathSensitiveGraph = pathSensitiveIntGraph.map(nodeMapping)
  // The `!!` holds because nodeMapping has exactly the keys of originalIntNode.
  val originalNode = originalIntNode.mapKeys { nodeMapping[it.key]!! }
  return pathSensitiveGraph to originalNode
}
