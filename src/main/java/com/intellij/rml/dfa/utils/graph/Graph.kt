package com.intellij.rml.dfa.utils.graph

/**
 * A directed graph whose nodes are compared with equals. Nodes and successors keep the order in
 * which they were added, and an edge added twice is kept once.
 */
interface Graph<T> {
    fun nodes(): Collection<T>

    fun edges(): Collection<Pair<T, T>>

    /**
     * The successors of node; empty for a node that is not in the graph.
     */
    operator fun get(node: T): Set<T>

    /**
     * The node's position in nodes(), a dense id for printing the graph.
     */
    fun getIdByNode(node: T): Int
}
