/*
 * Outcome observers receive when an evaluation ends, successfully or not.
 */
package com.intellij.rml.dfa.summaries

enum class SummaryEvaluationStatus {
  SUCCESS,
  TIME_LIMIT,
  MEMORY_LIMIT,
  FAILED
}
