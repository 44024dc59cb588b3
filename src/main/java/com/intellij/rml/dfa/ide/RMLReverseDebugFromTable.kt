/*
 * Sends the tuple under the caret in a relation dump file to the reverse debugger. It uses the
 * tuples stored on the file's virtual file under DFAInspectPanel.TuplesKey.
 */
package com.intellij.rml.dfa.ide

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.rml.dfa.ide.panels.DFAInspectPanel
import com.intellij.rml.dfa.ide.panels.DFAReverseDebugPanel

class RMLReverseDebugFromTable : RMLReverseDebug() {

  override fun isAvailable(project: Project, editor: Editor, file: PsiFile): Boolean {
    return file.name.endsWith("." + RelationDumpFileType.instance.defaultExtension)
  }

  override fun invoke(project: Project, editor: Editor, file: PsiFile, debugPanel: DFAReverseDebugPanel) {
    val document = editor.document
    val lineNumber = document.getLineNumber(editor.caretModel.offset)
    val splitterLine = document.getLineNumber(document.text.indexOf("---"))

    val relationInfo = file.virtualFile.getUserData(DFAInspectPanel.TuplesKey)!!

    // Tuples are listed one per line below the "---" separator
    if (lineNumber <= splitterLine || lineNumber - splitterLine - 1 >= relationInfo.tuples.size)
      // Reached when the caret is on the separator, above it, or past the last tuple.
      return
    debugPanel.addTuple(relationInfo.tuples[lineNumber - splitterLine - 1])
  }
}
