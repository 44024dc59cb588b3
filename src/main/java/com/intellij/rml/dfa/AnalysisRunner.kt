/*
 * Describes what a DFAEvaluator needs from its host: where UI instances and the thread callback
 * come from, whether dev mode and logging are on, a profile manager factory, and hooks for script
 * order and the debug model. The evaluator calls setScriptsOrder and storeDebugModel only in dev
 * mode.
 */
package com.intellij.rml.dfa

import com.intellij.rml.dfa.devtools.DFADebugModel
import com.intellij.rml.dfa.devtools.DFADebugModelListener
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager
import com.intellij.rml.dfa.ui.ThreadCallback
import com.intellij.rml.dfa.ui.UIInstancesProvider
import kotlinx.coroutines.CoroutineScope

interface AnalysisRunner {
  val uiInstancesProvider: UIInstancesProvider
  val callback: ThreadCallback
  val devMode: Boolean
  val logEnabled: Boolean
  val debugModelListeners: List<DFADebugModelListener>

  fun createProfileManager(): GlobalProfileManager
  fun setScriptsOrder(scripts: List<Script>)
  fun storeDebugModel(debugModel: DFADebugModel)
  /**
   * Runs a suspending block and hands its result back to the non-suspending caller.
   */
  fun <T> executeBlocking(block: suspend CoroutineScope.() -> T): T

  /**
   * The options for a run: a copy that stores temporary relations when logging is enabled.
   */
  fun addDebugOptions(options: RMLOptions): RMLOptions =
    options.clone().apply { put(RuntimeVariablesManager.STORE_TEMP_RELATIONS, logEnabled) }
}
