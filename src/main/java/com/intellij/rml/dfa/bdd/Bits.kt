/*
 * Long hash mixing and unmixing, and power-of-two rounding.
 */
package com.intellij.rml.dfa.bdd

import org.jetbrains.annotations.VisibleForTesting

/**
 * Mixes bits in [this] number.
 */
internal fun Long.mixBits(): Long {
  var hash = this * LONG_PHI
  hash = hash xor (hash ushr 32)
  return hash xor (hash ushr 16)
}

private const val LONG_PHI = -7046029254386353131L
private const val INV_LONG_PHI = -1018231460777725123L

/**
 * Revert function for the [mixBits]
 */
@VisibleForTesting
internal fun Long.unmixBits(): Long {
  // Undoes mixBits' xor-shifts in reverse order, then multiplies by INV_LONG_PHI.
  var hash = this
  hash = hash xor (hash ushr 32)
  hash = hash xor (hash ushr 16)
  return (hash xor (hash ushr 32)) * INV_LONG_PHI
}

/**
 * Example: 5 gives 4, with 29 leading zeros, so 1 shl 3 = 8.
 */
internal fun Int.nextPowerOfTwo(): Int {
  return 1 shl (32 - Integer.numberOfLeadingZeros(this - 1))
}
