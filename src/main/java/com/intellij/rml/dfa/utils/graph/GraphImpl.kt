package com.intellij.rml.dfa.utils.graph

/**
 * An immutable graph over the given successor sets; every successor must be a key too.
 */
class GraphImpl<T>(private val successors: Map<T, Set<T>>) : Graph<T> {
    private val ids: Map<T, Int> = successors.keys.withIndex().associate { it.value to it.index }

    override fun nodes(): Collection<T> = successors.keys

    override fun edges(): Collection<Pair<T, T>> = successors.flatMap { (from, tos) -> tos.map { from to it } }

    override fun get(node: T): Set<T> = successors[node].orEmpty()

    override fun getIdByNode(node: T): Int = ids[node] ?: throw NoSuchElementException("$node is not in the graph")
}
