package com.intellij.rml.dfa.scripts.rml.dsl

import kotlin.reflect.KClass

/**
 * Adds relations and rules to another analysis: baseAnalysis names the analysis it extends.
 */
interface DfaAnalysisExtension {
  val baseAnalysis: KClass<out DfaAnalysisSpecification>
}
