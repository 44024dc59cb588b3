package com.intellij.rml.dfa.ide

import com.intellij.concurrency.SensitiveProgressWrapper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.AnalysisRunner
import com.intellij.rml.dfa.devtools.DFADebugModel
import com.intellij.rml.dfa.devtools.DFADebugModelListener
import com.intellij.rml.dfa.ide.model.DFADebugModelProvider
import com.intellij.rml.dfa.ide.panels.DFAInspectPanel
import com.intellij.rml.dfa.ide.panels.DfaProfilePanel
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.scripts.rml.profiler.DummyProfileManager
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManagerImpl
import com.intellij.rml.dfa.ui.ConsoleUI
import com.intellij.rml.dfa.ui.ThreadCallback
import com.intellij.rml.dfa.ui.UIInstancesProvider
import com.intellij.rml.dfa.ui.console.EmptyConsole
import com.intellij.rml.dfa.ui.console.SystemConsole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AnalysisRunnerImpl(val project: Project) : AnalysisRunner {

  /**
   * Created on first access, so the indicator current at that moment is wrapped and reused for
   * every later access.
   */
  override val callback: ThreadCallback by lazy {
    // Wrap the current indicator if there is one, otherwise use a standalone indicator
    val indicator: ProgressIndicator = ProgressManager.getInstance().progressIndicator?.let { SensitiveProgressWrapper(it) }
                                       ?: ProgressIndicatorBase()

    ThreadCallbackProgressIndicatorWrapper(indicator)
  }

  /**
   * These three values are read once at construction, so later registry changes don't reach this
   * runner.
   */
  override val devMode: Boolean = DFADebugProvider.getInstance().devMode
  override val logEnabled: Boolean = DFADebugProvider.getInstance().logEnabled
  override val debugModelListeners: List<DFADebugModelListener> = getDebugModelListeners(project)

  override val uiInstancesProvider: UIInstancesProvider get() {
    // The registry is read again on each access here, not the logEnabled value cached at
    // construction.
    return if (DFADebugProvider.getInstance().logEnabled)
      // The tool window console is used only inside a running IDE; with no application or in
      // unit-test mode, output goes to SystemConsole.
      UIInstancesProvider(
        if (ApplicationManager.getApplication() != null && !ApplicationManager.getApplication().isUnitTestMode)
          ToolwindowConsole(project)
        else
          SystemConsole(),
        ConsoleUI()
      )
    else
      UIInstancesProvider(EmptyConsole(), ConsoleUI(true))
  }

  override fun createProfileManager(): GlobalProfileManager {
    // A missing panel counts as profiling disabled and gives the dummy manager.
    return if (DfaProfilePanel.getInstance(project)?.isProfilingEnabled() == true) GlobalProfileManagerImpl()
    else DummyProfileManager()
  }

  override fun setScriptsOrder(scripts: List<Script>) {
    DFAInspectPanel.getInstance(project)?.setScriptsOrder(scripts)
  }

  override fun storeDebugModel(debugModel: DFADebugModel) {
    ApplicationManager.getApplication().getService(DFADebugModelProvider::class.java)?.store(debugModel, project)
  }

  override fun <T : Any?> executeBlocking(block: suspend CoroutineScope.() -> T): T {
    // Blocks the calling thread while the block runs on the Default dispatcher; cancelling the
    // caller's progress cancels the block.
    return runBlockingCancellable { withContext(Dispatchers.Default) { block() } }
  }
}

/**
 * The runner for the engine's DFA runs in the project, e.g. handed to DFAEvaluator by a language plug-in.
 */
fun createAnalysisRunner(project: Project): AnalysisRunner = AnalysisRunnerImpl(project)
