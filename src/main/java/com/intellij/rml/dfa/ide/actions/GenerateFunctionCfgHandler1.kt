/*
 * Request handler that finds the function under a caret offset in the given file and shows its
 * graph, or logs to the RML panel when none matches.
 */
package com.intellij.rml.dfa.ide.actions

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.rml.dfa.devtools.DFADebugModel
import com.intellij.rml.dfa.ide.model.DFADebugRequestConfiguration
import com.intellij.rml.dfa.ide.model.DFADebugRequestHandler
import com.intellij.rml.dfa.ide.panels.RMLLogPanel

internal class GenerateFunctionCfgHandler1(val offset: Int, val file: PsiFile) : DFADebugRequestHandler() {
  override fun handle(debugModel: DFADebugModel, project: Project, config: DFADebugRequestConfiguration) {
    val function = findFunction(file, offset, debugModel)
    // A file with no virtual file path never matches, so it ends here too.
    if (function == null) {
      RMLLogPanel.getInstance(file.project)?.log("No function declaration name contains offset $offset in file ${file.name}\n", null)
      return
    }
    showCFG(project, debugModel, function)
  }
}
