/*
 * Holds the inputs for path-sensitive graph building: per-node variable accesses, branch edges and
 * split nodes.
 */
package com.intellij.rml.dfa.api.transform

class PathSensitiveCfgDescription<NodeT, ID> (
  val reads: List<Pair<NodeT, ID>>,
  val writes: List<Pair<NodeT, ID>>,
  val branches: List<Pair<NodeT, ID>>,
  val conditionalJumps: List<Pair<NodeT, NodeT>>,
  val splitNodes: List<NodeT>,
)
