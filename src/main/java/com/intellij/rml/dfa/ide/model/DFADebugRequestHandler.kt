/*
 * Base for debug requests: the public handle checks dev mode, loads the stored model, and only
 * then calls the subclass's handle with it.
 */
package com.intellij.rml.dfa.ide.model

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.devtools.DFADebugModel
import com.intellij.rml.dfa.ide.DFADebugProvider
import com.intellij.rml.dfa.ide.panels.RMLLogPanel

abstract class DFADebugRequestHandler {
  fun handle(project: Project, config: DFADebugRequestConfiguration) {
    if (!DFADebugProvider.getInstance().devMode) {
      log("Not in debug mode. You should enable rml.dfa.dev.mode in registry", project)
      return
    }
    val debugModel = service<DFADebugModelProvider>().load(project)
    // Null means no model was stored, or the project has changed since it was stored.
    if (debugModel == null) {
      log("DFA is not completed", project)
      return
    }
    handle(debugModel, project, config)
  }

  protected abstract fun handle(debugModel: DFADebugModel, project: Project, config: DFADebugRequestConfiguration)

  private fun log(msg: String, project: Project) {
    // Messages are prefixed with the concrete subclass's simple name.
    RMLLogPanel.getInstance(project)?.log("[${javaClass.simpleName}] $msg\n", null)
  }
}
