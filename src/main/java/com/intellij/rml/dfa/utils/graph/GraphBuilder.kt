package com.intellij.rml.dfa.utils.graph

open class GraphBuilder<T> {
    private val successors = LinkedHashMap<T, MutableSet<T>>()

    val nodes: Collection<T>
        get() = successors.keys

    /**
     * A snapshot: later changes to the builder do not reach a graph taken earlier.
     */
    val graph: Graph<T>
        get() = GraphImpl(successors.mapValues { it.value.toSet() })

    fun addNode(node: T) {
        successors.getOrPut(node) { LinkedHashSet() }
    }

    /**
     * Adds both ends as nodes too.
     */
    fun addEdge(from: T, to: T) {
        addNode(from)
        addNode(to)
        successors.getValue(from).add(to)
    }

    fun addSubGraph(graph: Graph<T>) {
        graph.nodes().forEach { addNode(it) }
        graph.edges().forEach { (from, to) -> addEdge(from, to) }
    }

    /**
     * Removes the node and joins each of its predecessors to each of its successors, so paths
     * through the node stay connected.
     */
    fun removeNode(node: T) {
        val next = successors.remove(node) ?: return
        next.remove(node)
        for (tos in successors.values) {
            if (tos.remove(node)) {
                tos.addAll(next)
            }
        }
    }

    fun outgoingNodes(node: T): Collection<T> = successors[node].orEmpty()

    fun incomingNodes(node: T): Collection<T> = successors.filterValues { node in it }.keys
}
