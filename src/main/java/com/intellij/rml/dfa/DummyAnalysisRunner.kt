/*
 * A minimal runner with dev mode and logging off, no debug listeners, a dummy profile manager and
 * a dummy thread callback. DFAEvaluator calls setScriptsOrder and storeDebugModel only in dev
 * mode, so their empty bodies are not reached through it.
 */
package com.intellij.rml.dfa

import com.intellij.rml.dfa.devtools.DFADebugModel
import com.intellij.rml.dfa.devtools.DFADebugModelListener
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.scripts.rml.profiler.DummyProfileManager
import com.intellij.rml.dfa.ui.DummyThreadCallback
import com.intellij.rml.dfa.ui.UIInstancesProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class DummyAnalysisRunner : AnalysisRunner {
  override val uiInstancesProvider: UIInstancesProvider = UIInstancesProvider()
  override val callback: DummyThreadCallback = DummyThreadCallback()
  override val devMode: Boolean = false
  override val logEnabled: Boolean = false
  override val debugModelListeners: List<DFADebugModelListener> = emptyList()

  override fun createProfileManager(): DummyProfileManager = DummyProfileManager()

  override fun setScriptsOrder(scripts: List<Script>) {
  }

  override fun storeDebugModel(debugModel: DFADebugModel) {
  }

  /**
   * Blocks the calling thread until the block finishes on the Default dispatcher, then returns its
   * result or rethrows its exception.
   */
  override fun <T> executeBlocking(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.Default, block)
}
