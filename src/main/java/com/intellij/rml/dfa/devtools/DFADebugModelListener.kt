/*
 * Callbacks for observing the model: creation from scripts, a row of relations added for a
 * function with optional summary info, per-function output tuples, and completion.
 */
package com.intellij.rml.dfa.devtools

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.summaries.SummaryInfo

interface DFADebugModelListener {
  fun modelCreated(scripts: List<Script>)

  fun rowAdded(
    function: Attribute,
    list: List<RelationWithOrigin>,
    summaryInfo: SummaryInfo?,
  )

  fun outputTuples(
    function: Attribute,
    provider: RMLInstancesProvider,
  )

  fun finish()
}
