package com.intellij.rml.dfa.summaries

/**
 * The sealed parent makes this exhaustive, so a new subclass needs a mapping here.
 */
fun DFAFailedException.toStatus(): SummaryEvaluationStatus = when (this) {
    is DFATimeoutException -> SummaryEvaluationStatus.TIME_LIMIT
    is DFAMemoryOverflowException -> SummaryEvaluationStatus.MEMORY_LIMIT
}
