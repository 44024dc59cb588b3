package com.intellij.rml.dfa.utils.graph

/**
 * Orders and loops come from one depth-first walk whose roots are the start node, then the nodes
 * without predecessors, then any node still unvisited (a cycle nothing leads to). An edge is a back
 * edge when it goes to a node that is not later in the reverse post-order.
 */
class CFGAlgorithms<T>(private val cfg: ControlFlowGraph<T>) {
    private val graph = cfg.graph

    private val predecessors: Map<T, List<T>> by lazy {
        val result = graph.nodes().associateWith { mutableListOf<T>() }
        for ((from, to) in graph.edges()) {
            result.getValue(to).add(from)
        }
        result
    }

    /**
     * The roots of the walk and the reverse post-order index of every node.
     */
    private val walk: Pair<List<T>, Map<T, Int>> by lazy {
        val visited = HashSet<T>()
        val roots = mutableListOf<T>()
        val postOrder = mutableListOf<T>()
        val candidates = sequenceOf(cfg.startNode) + graph.nodes().asSequence().filter { predecessors.getValue(it).isEmpty() } +
                         graph.nodes().asSequence()
        for (root in candidates) {
            if (visited.add(root)) {
                roots += root
                postOrder += depthFirstPostOrder(root, visited) { graph[it] }
            }
        }
        roots to postOrder.asReversed().withIndex().associate { it.value to it.index }
    }

    /**
     * The roots of the walk, the start node first; together they reach every node.
     */
    fun getStartNodes(): Iterable<T> = walk.first

    fun topologicalIndex(node: T): Int = walk.second.getValue(node)

    fun isBackEdge(edge: Pair<T, T>): Boolean = topologicalIndex(edge.second) <= topologicalIndex(edge.first)

    fun getLoopEntryNodes(): Collection<T> = graph.edges().filter { isBackEdge(it) }.mapTo(LinkedHashSet()) { it.second }

    /**
     * The header and every node that reaches one of its back edges without passing the header.
     */
    fun getLoopStatement(header: T): Collection<T> {
        val loop = linkedSetOf(header)
        val stack = ArrayDeque(predecessors.getValue(header).filter { isBackEdge(it to header) })
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (loop.add(node)) {
                stack.addAll(predecessors.getValue(node))
            }
        }
        return loop
    }

    /**
     * The immediate post-dominator of each node that reaches the exit node, the exit node itself
     * excluded (Cooper, Harvey and Kennedy's iteration on the reversed graph).
     */
    fun getPostDominators(): Map<T, T> {
        val postOrder = depthFirstPostOrder(cfg.exitNode, hashSetOf(cfg.exitNode)) { predecessors.getValue(it) }
        val index = postOrder.withIndex().associate { it.value to it.index }
        val postDominator = hashMapOf(cfg.exitNode to cfg.exitNode)

        fun intersect(first: T, second: T): T {
            var a = first
            var b = second
            while (a != b) {
                while (index.getValue(a) < index.getValue(b)) a = postDominator.getValue(a)
                while (index.getValue(b) < index.getValue(a)) b = postDominator.getValue(b)
            }
            return a
        }

        var changed = true
        while (changed) {
            changed = false
            for (node in postOrder.asReversed()) {
                if (node == cfg.exitNode) continue
                var candidate: T? = null
                for (successor in graph[node]) {
                    if (successor in postDominator) {
                        candidate = if (candidate == null) successor else intersect(successor, candidate)
                    }
                }
                if (candidate != null && postDominator[node] != candidate) {
                    postDominator[node] = candidate
                    changed = true
                }
            }
        }
        postDominator.remove(cfg.exitNode)
        return postDominator
    }
}
