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

/**
 * The nodes met from root along next, each after all the nodes it reaches first, root last.
 * visited holds root and gains each node met, so a node already in it is not entered again.
 */
internal fun <T> depthFirstPostOrder(root: T, visited: MutableSet<T>, next: (T) -> Collection<T>): List<T> {
    val postOrder = mutableListOf<T>()
    val stack = ArrayDeque<Pair<T, Iterator<T>>>()
    stack.addLast(root to next(root).iterator())
    while (stack.isNotEmpty()) {
        val (node, successors) = stack.last()
        if (successors.hasNext()) {
            val successor = successors.next()
            if (visited.add(successor)) {
                stack.addLast(successor to next(successor).iterator())
            }
        } else {
            stack.removeLast()
            postOrder += node
        }
    }
    return postOrder
}
