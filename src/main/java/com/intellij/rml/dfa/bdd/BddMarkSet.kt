package com.intellij.rml.dfa.bdd

import java.util.BitSet

/**
 * Nodes already visited by one traversal starting at root. Terminals always count as seen.
 */
class BddMarkSet(root: BddNode) {
  private val marked = BitSet(root.id + 1)

  /**
   * Returns true if the node was marked before, and marks it otherwise.
   */
  fun markSeen(node: BddNode): Boolean {
    if (node.id <= BddNode.one.id) return true
    if (marked.get(node.id)) return true
    marked.set(node.id)
    return false
  }
}
