package com.intellij.rml.dfa.ide.actions

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.codeInsight.actions.CodeInsightAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.rml.dfa.ide.model.DFADebugRequestConfiguration

/**
 * Editor action that shows the control-flow graph of the function whose recorded location contains
 * the caret offset.
 */
class DFAGenerateFunctionCfgAction : CodeInsightAction() {

  override fun getHandler(): CodeInsightActionHandler {
    return Handler()
  }

  private class Handler : CodeInsightActionHandler {
    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
      // With several carets, only the current one is used.
      val offset = editor.caretModel.currentCaret.offset
      GenerateFunctionCfgHandler1(offset, file).handle(project, DFADebugRequestConfiguration.default)
    }
  }
}
