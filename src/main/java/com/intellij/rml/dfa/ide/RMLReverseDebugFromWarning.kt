/*
 * Turns a warning's tuple into a reverse-debug step. The action is always available, and invoking
 * it asks the subclass which of the debug panel's functions contains the warning.
 */
package com.intellij.rml.dfa.ide

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.ide.panels.DFAReverseDebugPanel

abstract class RMLReverseDebugFromWarning(val tuple: DFATuple) : RMLReverseDebug() {
    override fun isAvailable(project: Project, editor: Editor, file: PsiFile): Boolean {
        return true
    }

    abstract fun isContainingFunction(function: Attribute) : Boolean

    override fun invoke(project: Project, editor: Editor, file: PsiFile, debugPanel: DFAReverseDebugPanel) {
        // Only the first accepted function is used. With no match nothing is added; otherwise the
        // tuple is re-added with that function in its place.
        val function = debugPanel.getFunctions().find { f -> isContainingFunction(f) }
        if (function != null) {
            debugPanel.addTuple(DFATuple(tuple.relation, function, tuple.attributes))
        }
    }
}
