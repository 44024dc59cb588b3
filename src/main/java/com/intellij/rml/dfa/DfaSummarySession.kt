package com.intellij.rml.dfa

import com.intellij.rml.dfa.api.ir.IrLocation
import com.intellij.rml.dfa.api.ir.IrProject
import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.impl.DfaSummarySessionImpl
import com.intellij.rml.dfa.utils.graph.Graph
import com.intellij.rml.dfa.utils.measurements.DfaMeasurementRunner

/**
 * Runs an analysis over a whole program: each function with the summaries of its callees.
 */
interface DfaSummarySession {
  /**
   * Null when evaluation stops at a time or memory limit.
   */
  fun runDfaForProject(project: IrProject): DfaAnalysisIrResult?

  /**
   * The consumer gets the result while the evaluator still lives; it is not called when
   * evaluation stops at a limit.
   */
  fun runDfaForProject(project: IrProject, resultsConsumer: (DfaAnalysisIrResult) -> Unit)

  /**
   * For RML facts made elsewhere: each function's local tuples per mode, with the locations that
   * attributes stand for.
   */
  fun runDfaForProject(
    functions: Map<IrFunctionID, Map<PathSensitiveMode, List<DFATuple>>>,
    globalTuples: List<DFATuple>,
    predefinedTuples: List<DFATuple>,
    callGraph: Graph<Attribute>,
    locations: Map<Attribute, IrLocation>
  ): DfaAnalysisRmlResult?

  fun registerMeasurement(measurement: DfaMeasurementRunner)

  companion object {
    fun create(analysisDescription: RMLAnalysisDescription<*>, options: RMLOptions, runner: AnalysisRunner): DfaSummarySession =
      DfaSummarySessionImpl(analysisDescription, options, runner)
  }
}
