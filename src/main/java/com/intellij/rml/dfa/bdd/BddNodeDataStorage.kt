package com.intellij.rml.dfa.bdd

/**
 * The (variable, low, high) triple of one node. low is the edge for bit 0 and high for bit 1.
 */
class BddNodeData(val variable: Int, val low: BddNode, val high: BddNode)

/**
 * Node table of a BddManager, indexed by node id. The terminals zero and one (ids 0 and 1) are
 * stored too: their variable is Int.MAX_VALUE, after every real variable, and both their edges
 * lead to themselves.
 */
class BddNodeDataStorage internal constructor() {
  private var variables = IntArray(INITIAL_CAPACITY)
  private var lows = IntArray(INITIAL_CAPACITY)
  private var highs = IntArray(INITIAL_CAPACITY)

  /** Number of stored nodes, terminals included; also the id of the next node. */
  var size: Int = 0
    private set

  init {
    add(Int.MAX_VALUE, BddNode.zero.id, BddNode.zero.id)
    add(Int.MAX_VALUE, BddNode.one.id, BddNode.one.id)
  }

  fun dereferenceNodeData(node: BddNode): BddNodeData {
    val id = node.id
    return BddNodeData(variables[id], BddNode(lows[id]), BddNode(highs[id]))
  }

  internal fun add(variable: Int, low: Int, high: Int): Int {
    if (size == variables.size) {
      val newCapacity = size * 2
      variables = variables.copyOf(newCapacity)
      lows = lows.copyOf(newCapacity)
      highs = highs.copyOf(newCapacity)
    }
    variables[size] = variable
    lows[size] = low
    highs[size] = high
    return size++
  }

  internal val allocatedBytes: Long
    get() = variables.size.toLong() * 3 * Int.SIZE_BYTES

  private companion object {
    const val INITIAL_CAPACITY = 1024
  }
}
