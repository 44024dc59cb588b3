package com.intellij.rml.dfa.bdd

/**
 * Store of BDD nodes. Every node is unique: lookupNode returns the existing id of a
 * (variable, low, high) triple, so equal sets have equal ids. Nodes are never freed, which keeps
 * the operation caches valid for the manager's lifetime.
 */
class BddManager {
  val nodeDataStorage = BddNodeDataStorage()

  /** One unique table per variable, keyed by the low and high ids. */
  private val uniqueTables = ArrayList<BddNodeLookupTable?>()

  internal var _operationsCnt: Long = 0

  /** BDD operations done so far. */
  val operationsCnt: Long
    get() = _operationsCnt

  val memoryStat = MemoryStat()

  internal val opComplementCache = BddOpCache(this)
  internal val opUniteCache = BddOpCache(this)
  internal val opSubCache = BddOpCache(this)
  internal val opIntersectCache = BddOpCache(this)
  internal val opSupersetCache = BddOpCache(this)
  internal val opExistsVarCache = BddOpCache(this)
  internal val opExistsCache = BddOpCache(this)
  internal val opRenameCache = BddOpCache(this)

  private val opCaches = listOf(opComplementCache, opUniteCache, opSubCache, opIntersectCache,
                                opSupersetCache, opExistsVarCache, opExistsCache, opRenameCache)

  inline fun statCounter(block: () -> Unit) {
    block()
  }

  /**
   * The node testing variable with the given children; a test whose children are equal is
   * skipped, so low is returned for it.
   */
  fun lookupNode(variable: Int, low: BddNode, high: BddNode): BddNode {
    if (low == high) return low
    while (uniqueTables.size <= variable) uniqueTables.add(null)
    val table = uniqueTables[variable] ?: BddNodeLookupTable(UNIQUE_TABLE_SIZE, UNIQUE_TABLE_LOAD_FACTOR)
      .also { uniqueTables[variable] = it }
    val newId = nodeDataStorage.size
    val id = table.getOrPut((low.id.toLong() shl 32) or high.id.toLong(), newId)
    if (id == newId) nodeDataStorage.add(variable, low.id, high.id)
    return BddNode(id)
  }

  inner class MemoryStat {
    /** Bytes allocated for nodes, unique tables and caches, counted by capacity. */
    val amortizedTotalBytes: Long
      get() = nodeDataStorage.allocatedBytes +
              uniqueTables.sumOf { (it?.capacity ?: 0).toLong() * ENTRY_BYTES } +
              opCaches.sumOf { it.table.capacity.toLong() * ENTRY_BYTES }
  }

  private companion object {
    const val UNIQUE_TABLE_SIZE = 16
    const val UNIQUE_TABLE_LOAD_FACTOR = 0.75f
    /** A long key and an int value. */
    const val ENTRY_BYTES = Long.SIZE_BYTES + Int.SIZE_BYTES
  }
}
