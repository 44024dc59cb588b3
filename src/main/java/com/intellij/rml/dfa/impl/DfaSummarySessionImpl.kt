/*
 * Runs a summary-based data-flow analysis either on an IR project or on tuples that are already
 * translated, and hands the result to registered observers. For a project, each declaration is
 * translated to RML tuples under one path-sensitivity mode, and its environment and global tuples
 * are merged into shared accumulators. Local tuples are grouped by mode and function attribute
 * and, together with the call graph and static-initializer functions, feed a SummaryEvaluator.
 * Both entry points release the evaluator's resources in a finally block, even when evaluation
 * throws. Observers come from the logging option at construction and from registerMeasurement
 * calls.
 */
package com.intellij.rml.dfa.impl

import com.intellij.rml.dfa.AnalysisRunner
import com.intellij.rml.dfa.DfaSessionBase
import com.intellij.rml.dfa.api.rml.AnalysisOptions
import com.intellij.rml.dfa.DfaAnalysisIrResult
import com.intellij.rml.dfa.DfaAnalysisKind
import com.intellij.rml.dfa.DfaAnalysisRmlResult
import com.intellij.rml.dfa.DfaSummarySession
import com.intellij.rml.dfa.PathSensitiveMode
import com.intellij.rml.dfa.RMLAnalysisDescription
import com.intellij.rml.dfa.api.rml.input.InputRelationsGlobal
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.impl.summaries.DfaMeasurementCombiner
import com.intellij.rml.dfa.summaries.SummaryEvaluator
import com.intellij.rml.dfa.impl.summaries.SummaryLogObserver
import com.intellij.rml.dfa.impl.translator.IrToRmlTranslator
import com.intellij.rml.dfa.impl.translator.checkEnvironment
import com.intellij.rml.dfa.impl.translator.checkNotInitialized
import com.intellij.rml.dfa.impl.translator.translateInputToRml
import com.intellij.rml.dfa.utils.graph.map
import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.api.ir.IrLocation
import com.intellij.rml.dfa.api.ir.IrProject
import com.intellij.rml.dfa.api.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.api.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.utils.graph.Graph
import com.intellij.rml.dfa.utils.mapWithLogging
import com.intellij.rml.dfa.utils.measurements.DfaMeasurementRunner
import com.intellij.util.containers.MultiMap

internal class DfaSummarySessionImpl(
  analysisDescription: RMLAnalysisDescription<*>,
  options: RMLOptions,
  runner: AnalysisRunner,
) : DfaSessionBase(analysisDescription, options, runner), DfaSummarySession {
  /**
   * The log observer is added at construction, so every later run reports to it when logging is
   * enabled.
   */
  init {
    if (options.get(AnalysisOptions.enableLogging)) {
      addObserver(SummaryLogObserver(isWriteToStdOut = false))
    }
  }

  override fun runDfaForProject(project: IrProject): DfaAnalysisIrResult? {
    var result: DfaAnalysisIrResult? = null
    // The callback runs at most once, so the result stays null when evaluation produces nothing.
    runDfaForProject(project) {
      result = it
    }
    return result
  }

  override fun runDfaForProject(project: IrProject, resultsConsumer: (DfaAnalysisIrResult) -> Unit) {
    val predefinedTuples = IrToRmlTranslator(project, options).getPredefinedTuples(DfaAnalysisKind.Interprocedural)
    val globalTuples = mutableListOf<DFATuple>()
    // Every mode gets an entry up front, so the non-null lookups later always find a map.
    val localTuples: Map<PathSensitiveMode, MultiMap<Attribute, DFATuple>> = PathSensitiveMode.entries.associateWith {
      MultiMap()
    }
    val environment = IrEnvironment()
    project.declarations.mapWithLogging(options.get(AnalysisOptions.enableLogging), "Building environment") { decl ->
      profileManager.withTimeProfiling(decl.name.toString()) {
        // Only the first applicable mode is translated for each declaration.
        for (mode in PathSensitiveMode.entries) {
          // With contextSensitivity off, PathSensitive is skipped and the next mode in enum order
          // is translated instead.
          if (!options.get(AnalysisOptions.contextSensitivity) && mode == PathSensitiveMode.PathSensitive)
            continue

          // Works on a copy so that switching context sensitivity off for one declaration does not
          // change the session's shared options.
          val localOptions = options.clone()
          if (mode == PathSensitiveMode.PathInsensitive)
            localOptions.set(AnalysisOptions.contextSensitivity, false)

          val translationResult = translateInputToRml(
            decl,
            project,
            profileManager,
            localOptions,
            cancellation = runner.callback
          )
          val id = translationResult.name

          environment += translationResult.environment
          globalTuples += translationResult.globalTuples

          // Declarations other than functions add only environment data and global tuples, with no
          // local tuples.
          if (id is IrFunctionID) {
            localTuples[mode]!!.put(id.attr, translationResult.localTuples)
          }
          break
        }
      }
    }
    // Runs only once every declaration's environment has been merged.
    checkEnvironment(project, environment, options)

    // Here static initializers come from a flag on the declarations; the overload below reads them
    // from global tuples instead.
    val staticInitFunctions = project.declarations
      .filterIsInstance<IrFunctionDecl>()
      .filter { it.isStaticInitializerFunction }
      .map { it.name.attr }

    // The call graph is keyed by function attributes so that it matches the keys of localTuples.
    val evaluator = SummaryEvaluator(runner, analysisDescription, project.callGraph.map { it.attr },
                                     staticInitFunctions, localTuples, globalTuples, predefinedTuples, observers,
                                     runner.addDebugOptions(options))
    try {
      // When evaluate returns null, observers are not notified and the consumer is never called.
      evaluator.evaluate()?.let { result ->
        val irResult = DfaAnalysisIrResultImpl(result.tuples, evaluator, environment)
        // Observers get the result first, then the not-initialized check runs, and the consumer is
        // called last.
        resultEvaluated(irResult)
        checkNotInitialized(irResult, options)
        resultsConsumer(irResult)
      }
    }
    finally {
      evaluator.disposeResources()
    }
  }

  override fun runDfaForProject(
    functions: Map<IrFunctionID, Map<PathSensitiveMode, List<DFATuple>>>,
    globalTuples: List<DFATuple>,
    predefinedTuples: List<DFATuple>,
    callGraph: Graph<Attribute>,
    locations: Map<Attribute, IrLocation>
  ): DfaAnalysisRmlResult? {
    // The tuples are already split by mode, so each function's list goes straight into the map for
    // its mode.
    val tuplesMap = PathSensitiveMode.entries.associateWith { MultiMap<Attribute, DFATuple>() }

    for ((id, modeTuples) in functions) {
      for ((mode, tuples) in modeTuples) {
        tuplesMap[mode]!!.put(id.attr, tuples)
      }
    }

    // Static initializers are read from global tuples here.
    val staticInitFunctions = globalTuples
      .filter { it.relation == InputRelationsGlobal.staticInitializerFunction.name }
      .map { it.attributes[0] }

    val evaluator = SummaryEvaluator(runner, analysisDescription, callGraph, staticInitFunctions, tuplesMap, globalTuples,
                                     predefinedTuples, observers, runner.addDebugOptions(options))
    try {
      val result = evaluator.evaluate()
      // The only environment is one built from the given locations, since there are no IR
      // declarations to translate.
      val decoratedResult = result?.withEnvironment(IrEnvironment(locations))
      if (decoratedResult != null) {
        resultEvaluated(decoratedResult)
      }
      return decoratedResult
    }
    finally {
      evaluator.disposeResources()
    }
  }

  override fun registerMeasurement(measurement: DfaMeasurementRunner) {
    // Each call adds one more observer, so measurements accumulate across the session's later
    // runs.
    addObserver(DfaMeasurementCombiner(measurement))
  }
}
