/*
 * Acts as the base intention action that opens the reverse-debug panel and checks its data before
 * handing off to a subclass. It runs outside a write action. invoke returns silently when the
 * project has no panel. Otherwise it activates the panel, and when no functions are recorded it
 * schedules a refresh and stops.
 */
package com.intellij.rml.dfa.ide

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiFile
import com.intellij.rml.dfa.ide.panels.DFAReverseDebugPanel

abstract class RMLReverseDebug : IntentionAction {
  override fun startInWriteAction(): Boolean = false

  override fun getText(): String = "Reverse debug"

  override fun getFamilyName(): String = "Reverse debug"

  override fun invoke(project: Project, editor: Editor, file: PsiFile) {
    val debugPanel = DFAReverseDebugPanel.getInstance(project) ?: return

    setPanelActive(project, DFA_TOOLWINDOW_ID, DFAReverseDebugPanel::class)

    if (debugPanel.getFunctions().isEmpty()) {
      debugPanel.scheduleRefresh()
      Messages.showInfoMessage("Debug data is scheduled. Rerun DFA to use the debugger.", "Rerun DFA")
      return
    }
    else if (debugPanel.isOutdated()) {
      val result = Messages.showYesNoCancelDialog(
        "The project was changed. Do you want to proceed or schedule to update the debug data?",
        "Debug data is outdated",
        "Proceed",
        "Schedule refresh",
        "Cancel",
        null
      )
      // Proceed, or any other dialog result, falls through to the subclass. "Schedule refresh"
      // (NO) schedules a refresh and stops, and Cancel stops with no change.
      when (result) {
        Messages.NO -> {
          debugPanel.scheduleRefresh()
          return
        }
        Messages.CANCEL -> return
        else -> {}
      }
    }

    invoke(project, editor, file, debugPanel)
  }

  abstract fun invoke(project: Project, editor: Editor, file: PsiFile, debugPanel: DFAReverseDebugPanel)
}
