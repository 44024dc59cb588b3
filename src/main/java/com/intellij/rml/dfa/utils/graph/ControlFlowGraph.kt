package com.intellij.rml.dfa.utils.graph

/**
 * A graph with one entry and one exit node, both in the graph.
 */
class ControlFlowGraph<T>(val graph: Graph<T>, val startNode: T, val exitNode: T)
