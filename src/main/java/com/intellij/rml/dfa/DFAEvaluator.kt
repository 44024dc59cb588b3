/*
 * Runs one analysis spec over functions inside a single profiling session, which opens at
 * construction and closes in finish, so finish must follow the last analyzeFunction. Each call
 * builds a fresh provider, runs it on the given tuples under time and BDD-operation profiling, and
 * returns it. In dev mode a shared debug model collects each function's output tuples and script
 * info. Finish then gives it the profiler tree and stores it through the runner.
 */
package com.intellij.rml.dfa

import com.intellij.openapi.util.Ref
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.devtools.DFADebugModel
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfilerNodeMetadata

class DFAEvaluator(private val analysisSpec: SinglePassAnalysisDescription,
                   internal val runner: AnalysisRunner) {
  val profileManager: GlobalProfileManager = runner.createProfileManager()
  private val debugModel = Ref<DFADebugModel>()

  init {
    profileManager.startProfilingSession(arrayOf(ProfilerNodeMetadata.FUNCTION_SET))
  }

  fun analyzeFunction(function: Attribute,
                      tuples: List<DFATuple>,
                      options: RMLOptions = RMLOptions()): RMLInstancesProvider {
    val provider = analysisSpec.createProvider(runner.uiInstancesProvider, runner.callback, profileManager)

    // In dev mode the debug model is created once, from the first provider's scripts, before they
    // run, so the listeners told of them see every run. Later calls reuse it.
    if (runner.devMode && debugModel.isNull) {
      debugModel.set(DFADebugModel(
        null,
        provider.factory.scriptManager.availableScripts.toList(),
        runner.debugModelListeners))
    }

    val bddManager = provider.bddManager
    profileManager.withTimeAndBddOpsProfiling("RML analysis", bddManager) {
      // This writes into the caller's options object, so the flag stays set there after the call;
      // addDebugOptions copies instead.
      options.put(RuntimeVariablesManager.STORE_TEMP_RELATIONS, runner.logEnabled)
      provider.run(tuples, runner.callback, options)
    }
    if (runner.devMode) {
      runner.setScriptsOrder(provider.factory.hypotheticRepository.scriptsOrder)
      debugModel.get().addOutputTuples(function, provider)
      debugModel.get().updateFunctionInfo(function, provider, provider.factory.hypotheticRepository, null, true).invoke()
    }
    return provider
  }

  fun finish() {
    val profilerTree = profileManager.finishProfilingSession()
    // The null check skips this when dev mode is on but analyzeFunction was never called, since
    // the model is only created there.
    if (runner.devMode && !debugModel.isNull) {
      debugModel.get().updateProfilerTree(profilerTree)
      runner.storeDebugModel(debugModel.get())
      debugModel.get().finish()
    }
  }
}
