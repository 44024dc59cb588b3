/*
 * A summary rendered as code text plus its function's meta information.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.utils.MetaInfo

interface SummaryInfo {
  val code: String
  val functionInfo: List<MetaInfo>
}
