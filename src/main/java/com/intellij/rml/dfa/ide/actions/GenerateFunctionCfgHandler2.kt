/*
 * Request handler for a function the caller has already chosen; it skips the offset search and
 * shows the graph once the base class has loaded the model.
 */
package com.intellij.rml.dfa.ide.actions

import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.devtools.DFADebugModel
import com.intellij.rml.dfa.ide.model.DFADebugRequestConfiguration
import com.intellij.rml.dfa.ide.model.DFADebugRequestHandler

internal class GenerateFunctionCfgHandler2(val function: Attribute) : DFADebugRequestHandler() {
  override fun handle(debugModel: DFADebugModel, project: Project, config: DFADebugRequestConfiguration) {
    showCFG(project, debugModel, function)
  }
}
