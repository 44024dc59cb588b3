/*
 * Analysis failure for a memory overflow; the Int constructor formats the byte count as a readable
 * size.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.utils.formatMemorySize

class DFAMemoryOverflowException(message: String) : DFAFailedException(message) {
    constructor(memoryUsageBytes: Int) :
            this("Memory overflow: ${formatMemorySize(memoryUsageBytes.toLong())} used")
}
