@file:JvmName("GraphKt")

package com.intellij.rml.dfa.utils.graph

fun <T> buildGraph(block: GraphBuilder<T>.() -> Unit): Graph<T> = GraphBuilder<T>().apply(block).graph

/**
 * Nodes that transform maps to one value become one node.
 */
fun <T, R> Graph<T>.map(transform: (T) -> R): Graph<R> = buildGraph {
    nodes().forEach { addNode(transform(it)) }
    edges().forEach { (from, to) -> addEdge(transform(from), transform(to)) }
}

/**
 * Every node of the graph must be a key of mapping.
 */
fun <T, R> ControlFlowGraph<T>.map(mapping: Map<T, R>): ControlFlowGraph<R> =
    ControlFlowGraph(graph.map { mapping.getValue(it) }, mapping.getValue(startNode), mapping.getValue(exitNode))
