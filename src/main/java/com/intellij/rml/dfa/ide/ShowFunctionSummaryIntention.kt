/*
 * Intention that opens the DFA summary of the function under the caret in an editor. Both
 * availability and invocation go through getSummaryInfo, which loads the debug model, finds the
 * function at the caret and asks the inspector panel for its summary.
 */
package com.intellij.rml.dfa.ide

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.rml.dfa.ide.actions.findFunction
import com.intellij.rml.dfa.ide.model.DFADebugModelProvider
import com.intellij.rml.dfa.ide.panels.DFAInspectPanel
import com.intellij.rml.dfa.ide.panels.openSummaryInEditor
import com.intellij.rml.dfa.summaries.SummaryInfo

class ShowFunctionSummaryIntention : IntentionAction {
    override fun startInWriteAction(): Boolean = false

    override fun getText(): String = "Show summary"

    override fun getFamilyName(): String = "Show DFA summary"

    /**
     * Any missing step yields null: no loaded model, no function at the caret offset, or no
     * inspector panel.
     */
    private fun getSummaryInfo(project: Project, editor: Editor, file: PsiFile): SummaryInfo? {
        val debugModel = service<DFADebugModelProvider>().load(project) ?: return null
        val function = findFunction(file, editor.caretModel.offset, debugModel) ?: return null
        val panel = DFAInspectPanel.getInstance(project) ?: return null
        return panel.getSummaryInfo(function)
    }

    override fun isAvailable(project: Project, editor: Editor, file: PsiFile): Boolean {
        // Offered only in dev mode and only when a summary exists. devMode is checked first, so
        // the summary lookup is skipped when dev mode is off.
        return DFADebugProvider.getInstance().devMode && (getSummaryInfo(project, editor, file) != null)
    }

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        getSummaryInfo(project, editor, file)?.let { info -> openSummaryInEditor(info.code, project) }
    }
}
