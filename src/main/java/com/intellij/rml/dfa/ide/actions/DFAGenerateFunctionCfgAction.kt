/*
 * Editor action and helpers that find a data-flow function, either from the caret or from a given
 * attribute, and open its control-flow graph in an editor tab as an SVG. Both paths run through
 * DFADebugRequestHandler's dev-mode and model checks before findFunction or showCFG runs on the
 * loaded model.
 */
package com.intellij.rml.dfa.ide.actions

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.codeInsight.actions.CodeInsightAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.devtools.DFADebugModel
import com.intellij.rml.dfa.ide.DFADebugProvider
import com.intellij.rml.dfa.ide.model.DFADebugRequestConfiguration
import com.intellij.testFramework.BinaryLightVirtualFile

class DFAGenerateFunctionCfgAction : CodeInsightAction() {

  /**
   * A new stateless Handler is created on every call.
   */
  override fun getHandler(): CodeInsightActionHandler {
    return Handler()
  }

  private class Handler : CodeInsightActionHandler {
    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
      val offset = editor.caretModel.currentCaret.offset
      GenerateFunctionCfgHandler1(offset, file).handle(project, DFADebugRequestConfiguration.default)
    }
  }
}

fun showFunctionCfg(function: Attribute, project: Project) {
  GenerateFunctionCfgHandler2(function).handle(project, DFADebugRequestConfiguration.default)
}

fun findFunction(file: PsiFile, offset: Int, debugModel: DFADebugModel): Attribute? {
  return debugModel.getAllFunctions()
    .firstOrNull {
      val location = it.location
                     ?: return@firstOrNull false
      val path = file.virtualFile?.path ?: return@firstOrNull false
      // The end bound is widened by one, so a location spanning 10 to 20 matches offsets 10
      // through 21, and the first match in model order wins.
      return@firstOrNull path == location.filePath && offset in location.offset1..location.offset2 + 1
    }
}


internal fun showCFG(project: Project, debugModel: DFADebugModel, function: Attribute) {
  val cfgGenerator = DFADebugProvider.getInstance().getCFGGenerator(project)
  val functionInfo = debugModel.getFunctionInfo(function)
  // The function's text form is passed with its info to the generator, and the bytes it produces
  // open as an in-memory file named cfg.svg that takes focus.
  val file = cfgGenerator
    .addTuples(functionInfo, function.toString())
    .generateFile()
  FileEditorManager.getInstance(project)
    .openFile(BinaryLightVirtualFile("cfg.svg", file), true)
}
