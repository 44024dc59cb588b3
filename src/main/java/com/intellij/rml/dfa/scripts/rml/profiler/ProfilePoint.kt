package com.intellij.rml.dfa.scripts.rml.profiler

/**
 * A reading of the wall clock, the BDD operation count and the BDD memory; the difference of two
 * readings is what a step cost.
 */
data class ProfilePoint(val millis: Long, val opCnt: Long, val memBytes: Long) {
    companion object {
        val ZERO = ProfilePoint(0, 0, 0)
    }
}
