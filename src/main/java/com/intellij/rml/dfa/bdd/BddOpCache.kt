package com.intellij.rml.dfa.bdd

import com.intellij.rml.dfa.Cancellation

/**
 * Memo of one BDD operation over a direct-mapped BddOpCacheTable. The operands are packed into one
 * long key; the callers pass non-terminal nodes only, so a key is never the empty slot's 0.
 * Every lookup counts as one operation of the manager, and misses check for cancellation.
 */
class BddOpCache internal constructor(private val manager: BddManager) {
  @PublishedApi
  internal val table = BddOpCacheTable(INITIAL_SIZE, MAX_SIZE, LOAD_FACTOR)

  context(Cancellation)
  inline fun getOrPut(a: BddNode, compute: () -> BddNode): BddNode =
    getOrPutKey(a.id.toLong(), compute)

  context(Cancellation)
  inline fun getOrPut(a: BddNode, b: BddNode, compute: () -> BddNode): BddNode =
    getOrPutKey(pack(a.id, b.id), compute)

  context(Cancellation)
  inline fun getOrPut(a: BddNode, b: Int, compute: () -> BddNode): BddNode =
    getOrPutKey(pack(a.id, b), compute)

  /**
   * firstVar takes 16 bits of the key and the signed offset (or a range's length) the other 16;
   * values beyond that are computed without the cache.
   */
  context(Cancellation)
  inline fun getOrPut(a: BddNode, firstVar: Int, offset: Int, compute: () -> BddNode): BddNode =
    if (firstVar ushr 16 != 0 || offset.toShort().toInt() != offset) compute()
    else getOrPutKey(pack(a.id, (firstVar shl 16) or (offset and 0xFFFF)), compute)

  context(Cancellation)
  @PublishedApi
  internal inline fun getOrPutKey(key: Long, compute: () -> BddNode): BddNode {
    val mixKey = lookup(key)
    val cached = table.get(mixKey)
    if (cached != BddOpCacheTable.DEFAULT_RETURN_VALUE) return BddNode(cached)
    if (table.nrOps and CANCELLATION_CHECK_MASK == 0) checkCancelled()
    val result = compute()
    table.put(mixKey, result.id)
    return result
  }

  /** Counts the operation and returns the mixed key. */
  @PublishedApi
  internal fun lookup(key: Long): Long {
    manager.statCounter { manager._operationsCnt++ }
    return key.mixBits()
  }

  @PublishedApi
  internal fun pack(high: Int, low: Int): Long = (high.toLong() shl 32) or (low.toLong() and 0xFFFFFFFFL)

  @PublishedApi
  internal companion object {
    const val INITIAL_SIZE = 1 shl 10
    const val MAX_SIZE = 1 shl 18
    const val LOAD_FACTOR = 0.5f
    const val CANCELLATION_CHECK_MASK = 0xFF
  }
}
