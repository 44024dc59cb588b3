/*
 * Pairs a function's optional summary-collecting provider with its analysis result.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.RMLInstancesProvider

internal class FunctionAnalysisResult<T>(val collectProvider: RMLInstancesProvider?, val result: T)
