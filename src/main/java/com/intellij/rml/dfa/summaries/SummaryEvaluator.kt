package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.AnalysisRunner
import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.DfaAnalysisIrResult
import com.intellij.rml.dfa.DfaAnalysisRmlResult
import com.intellij.rml.dfa.PathSensitiveMode
import com.intellij.rml.dfa.RMLAnalysisDescription
import com.intellij.rml.dfa.RMLInstancesFactory
import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.api.rml.AnalysisOptions
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.devtools.DFADebugModel
import com.intellij.rml.dfa.impl.DfaAnalysisIrResultImpl
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfilerNodeMetadata
import com.intellij.rml.dfa.utils.graph.Graph
import com.intellij.rml.dfa.utils.graph.depthFirstPostOrder
import com.intellij.util.containers.MultiMap

import java.io.File

/**
 * Analyses every function of a program with the summaries of its callees. One global provider holds
 * the global and predefined facts and the symbol table that every function's table derives from;
 * each pass of the description has a factory of its own, and each function in a pass gets a local
 * provider whose input parents are the global provider, its summaries of the previous pass, those
 * of the static initializers and those of its callees, and whose output parent collects its own
 * summaries (the summary relations of its scripts).
 */
class SummaryEvaluator<T>(
  private val runner: AnalysisRunner,
  internal val analysisDescription: RMLAnalysisDescription<T>,
  private val callGraph: Graph<Attribute>,
  private val staticInitFunctions: List<Attribute>,
  private val localTuples: Map<PathSensitiveMode, MultiMap<Attribute, DFATuple>>,
  private val globalTuples: List<DFATuple>,
  private val predefinedTuples: List<DFATuple>,
  private val observers: List<SummaryEvaluationObserver>,
  internal val options: RMLOptions,
) {
  /**
   * The two passes over the functions of a program.
   */
  enum class Pass {
    FIRST,
    SECOND
  }

  private val profileManager = runner.createProfileManager()
  private val summaryPrinter: SummaryPrinter = RelationsSummaryPrinter()
  private var globalProvider: RMLInstancesProvider? = null
  private val collectProviders = Pass.entries.associateWith { LinkedHashMap<Attribute, RMLInstancesProvider>() }

  /**
   * The output tuples of every function, or null when a time or memory limit stops the evaluation.
   * Observers get the status in either case; any other failure is thrown after they get FAILED.
   */
  fun evaluate(): DfaAnalysisRmlResult? {
    val parts = evaluationOrder()
    val functions = parts.flatten()
    val inputs = functions.mapNotNull { function -> functionTuples(function)?.let { function to it } }.toMap()
    val globalInput = globalTuples + predefinedTuples
    val allInput = globalInput + inputs.values.flatten()
    observers.forEach { it.start(allInput) }
    val tuples = try {
      runner.executeBlocking {
        val coroutine = Cancellation.forCurrentCoroutine()
        evaluate(parts, inputs, globalInput) {
          coroutine.checkCancelled()
          runner.callback.checkCancelled()
        }
      }
    }
    catch (e: DFAFailedException) {
      observers.forEach { it.finish(e.toStatus()) }
      return null
    }
    catch (e: Throwable) {
      observers.forEach { it.finish(SummaryEvaluationStatus.FAILED) }
      throw e
    }
    observers.forEach { it.finish(SummaryEvaluationStatus.SUCCESS) }
    return object : DfaAnalysisRmlResult {
      override val tuples: List<DFATuple> = tuples

      override fun withEnvironment(environment: IrEnvironment): DfaAnalysisIrResult =
        DfaAnalysisIrResultImpl(tuples, this@SummaryEvaluator, environment)
    }
  }

  /**
   * Drops the providers; the tuples of a result stay readable.
   */
  fun disposeResources() {
    globalProvider = null
    collectProviders.values.forEach { it.clear() }
  }

  private fun evaluate(parts: List<List<Attribute>>, inputs: Map<Attribute, List<DFATuple>>, globalInput: List<DFATuple>,
                       cancellation: Cancellation): List<DFATuple> {
    val ui = runner.uiInstancesProvider
    val functionCount = parts.sumOf { it.size }
    val globalFactory = analysisDescription.createFactory(null, null, true, ui, runner.callback)
    // Made in order: each pass publishes its summary relations to the global factory, where a later
    // pass finds them.
    val passFactories = analysisDescription.passes.keys.map { analysisDescription.createFactory(globalFactory, it, false, ui, runner.callback) }
    val debugModel = if (runner.devMode) {
      runner.setScriptsOrder(passFactories.flatMap { it.hypotheticRepository.scriptsOrder })
      DFADebugModel(callGraph, passFactories.flatMap { it.scriptManager.availableScripts.asList() }, runner.debugModelListeners)
    }
    else null

    profileManager.startProfilingSession(arrayOf(ProfilerNodeMetadata.FUNCTION_SET))
    try {
      val global = globalFactory.createProvider(emptyList(), null, profileManager)
      globalProvider = global
      // Function tables share the global domain types of the global table, so every attribute of
      // the program goes there first.
      global.getDomainsBuilderTask(listOf(globalInput to true) + inputs.values.map { it to false }).run(cancellation)
      global.getVisitorsTask(globalInput).run(cancellation)
      global.getRelationBuildPlan(options).forEach { it.run(cancellation) }
      val result = outputTuples(null, global).toMutableList()

      passFactories.forEachIndexed { index, factory ->
        val pass = Pass.entries[index]
        val collects = collectProviders.getValue(pass)
        val staticInitCollects = LinkedHashMap<Attribute, RMLInstancesProvider>()
        var done = 0
        for (part in parts) {
          // A cycle of calls is analysed again, each function with its callees' summaries as they
          // stand, until its summaries stop changing; only a cycle's summaries are read.
          val cyclic = part.size > 1 || part.single() in callGraph[part.single()]
          var partResult: List<DFATuple>
          var summaries = if (cyclic) part.map { collects[it]?.summary() } else null
          do {
            val before = summaries
            partResult = part.withIndex().flatMap { (i, function) ->
              cancellation.checkCancelled()
              val input = inputs[function] ?: return@flatMap emptyList()
              runner.callback.informProgress(done + i, functionCount, nameForUI(function))
              val parents = (listOf(global) +
                             listOfNotNull(if (index > 0) collectProviders.getValue(Pass.entries[index - 1])[function] else null) +
                             staticInitCollects.values +
                             callGraph[function].mapNotNull { collects[it] }).distinct()
              val analysis = analyzeFunction(function, pass, factory, parents, input + globalInput, cancellation, debugModel)
              val collect = analysis.collectProvider!!
              collects[function] = collect
              if (function in staticInitFunctions) staticInitCollects[function] = collect
              analysis.result
            }
            summaries = summaries?.let { part.map { collects[it]?.summary() } }
          } while (summaries != before)
          result += partResult
          done += part.size
        }
      }
      observers.forEach {
        it.afterAllPasses(collectProviders.getValue(Pass.FIRST).values.toList(), collectProviders.getValue(Pass.SECOND).values.toList(), global)
      }
      return result
    }
    finally {
      val profilerTree = profileManager.finishProfilingSession()
      debugModel?.run {
        updateProfilerTree(profilerTree)
        runner.storeDebugModel(this)
        finish()
      }
    }
  }

  private fun analyzeFunction(function: Attribute, pass: Pass, factory: RMLInstancesFactory<T>, parents: List<RMLInstancesProvider>,
                              input: List<DFATuple>, cancellation: Cancellation,
                              debugModel: DFADebugModel?): FunctionAnalysisResult<List<DFATuple>> {
    observers.forEach { it.beforeFunctionAnalysis(function, pass) }
    val start = System.currentTimeMillis()
    // Its table derives from the global one, like the function's own.
    val collect = factory.createProvider(listOf(parents.first()), null, profileManager)
    val provider = factory.createProvider(parents, collect, profileManager)
    profileManager.withTimeAndBddOpsProfiling(nameForUI(function), provider.bddManager) {
      provider.getRelationBuildPlan(input, options).forEach { it.run(cancellation) }
    }
    observers.forEach { it.afterFunctionAnalysis(function, pass, System.currentTimeMillis() - start, provider, collect) }
    debugModel?.run {
      addOutputTuples(function, provider)
      updateFunctionInfo(function, provider, factory.hypotheticRepository, summaryPrinter.printSummary(function, globalProvider!!, collect), false,
                         DFADebugModel.RunningInfo(function, start, provider.bddManager.operationsCnt)).invoke()
    }
    return FunctionAnalysisResult(collect, outputTuples(function, provider))
  }

  /**
   * The description's output relations, read where they are: in the provider, or among the
   * summaries in its output parent.
   */
  private fun outputTuples(function: Attribute?, provider: RMLInstancesProvider): List<DFATuple> =
    analysisDescription.outputRelations.flatMap { relation ->
      listOfNotNull(provider, provider.parentOutputProvider)
        .firstOrNull { it.relationsRepository.containsRelation(relation.name) }
        ?.getTuples(relation.name, -1).orEmpty()
        .map { DFATuple(it.relation, function, it.attributes) }
    }

  /**
   * The local tuples of the first mode the function has (path-sensitive ones only with context
   * sensitivity on); null for a function without a body.
   */
  private fun functionTuples(function: Attribute): List<DFATuple>? =
    PathSensitiveMode.entries.filter { it != PathSensitiveMode.PathSensitive || options[AnalysisOptions.contextSensitivity] }
      .firstNotNullOfOrNull { mode -> localTuples[mode]?.takeIf { function in it.keySet() }?.get(function)?.toList() }

  /**
   * The cycles of calls (the strongly connected parts of the call graph), callees before callers:
   * the post-order of the call graph, the static initializers and what they call first, whose
   * functions a part keeps in that order. A function outside any cycle is a part of its own.
   */
  private fun evaluationOrder(): List<List<Attribute>> {
    val visited = HashSet<Attribute>()
    val postOrder = (staticInitFunctions + callGraph.nodes() + localTuples.values.flatMap { it.keySet() }).flatMap { function ->
      if (visited.add(function)) depthFirstPostOrder(function, visited) { callGraph[it] } else emptyList()
    }
    // Walked back along the calls in reverse post-order, each walk's new functions are one part.
    val callers = callGraph.edges().groupBy({ it.second }, { it.first })
    val position = postOrder.withIndex().associate { it.value to it.index }
    visited.clear()
    return postOrder.asReversed().mapNotNull { function ->
      if (visited.add(function)) depthFirstPostOrder(function, visited) { callers[it].orEmpty() }.sortedBy { position.getValue(it) } else null
    }.asReversed()
  }

  private fun RMLInstancesProvider.summary() = relationsRepository.availableRelations.associateWith { getTuples(it, -1).toSet() }

  companion object {
    /**
     * Functions whose key starts with this are global ones.
     */
    const val globalFunctionPrefix = "<global>"
  }
}

fun Attribute.isGlobalFunction() = toString().startsWith(SummaryEvaluator.globalFunctionPrefix)

/**
 * Global functions show only the last path segment, e.g. "a/b/f" gives "f".
 */
fun nameForUI(function: Attribute): String {
  return if (function.isGlobalFunction()) {
    File(function.toString()).name
  }
  else {
    function.toString()
  }
}
