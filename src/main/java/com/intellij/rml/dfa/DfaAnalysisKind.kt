package com.intellij.rml.dfa

/**
 * Whether functions are analysed one by one or together along the call graph.
 */
enum class DfaAnalysisKind { Intraprocedural, Interprocedural }
