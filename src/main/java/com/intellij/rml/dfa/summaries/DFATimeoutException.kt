/*
 * Analysis failure whose message reports the spent milliseconds as a formatted duration.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.utils.formatDuration

class DFATimeoutException(spentMs: Long) :
    DFAFailedException("Timeout: ${formatDuration(spentMs)} spent")
