/*
 * Groups compile-time integer settings for the data flow analysis in one object.
 */
package com.intellij.rml.dfa.api.rml

object DFASettings {
    const val numOfContextVars = 8
    const val bigIntegerBitLength = 30
    const val maxContextsCnt = 3000
    const val maxContextsPerNode = 16

    const val maxTasksPerTime = 3
}
