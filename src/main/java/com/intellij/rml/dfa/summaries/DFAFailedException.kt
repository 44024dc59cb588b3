/*
 * Sealed base for analysis failures whose message doubles as toString; toStatus maps each subtype
 * to an evaluation status, and a new subtype needs a new branch there.
 */
package com.intellij.rml.dfa.summaries

sealed class DFAFailedException(override val message: String) : RuntimeException() {
    override fun toString(): String = message
}

fun DFAFailedException.toStatus(): SummaryEvaluationStatus = when (this) {
    is DFATimeoutException -> SummaryEvaluationStatus.TIME_LIMIT
    is DFAMemoryOverflowException -> SummaryEvaluationStatus.MEMORY_LIMIT
}
