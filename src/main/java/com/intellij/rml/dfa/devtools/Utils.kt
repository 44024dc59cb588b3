/*
 * Converts between IR locations (a file path plus an offset range) and IntelliJ PSI, and runs
 * analysis code so that DFA exceptions are reported in the IDE. getLocation turns the element's
 * 0-based document line and column into 1-based values, while the offsets stay 0-based for
 * getPsiElement and getText. catchDFAExceptions runs the block on the calling thread, calls
 * onException first, then defers editor and dialog work to the event dispatch thread with
 * invokeLater.
 */
package com.intellij.rml.dfa.devtools

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.api.ir.DfaInvalidIrException
import com.intellij.rml.dfa.api.ir.IrLocation
import java.nio.file.Paths

fun IrLocation.getPsiFile(project: Project): PsiFile? {
    // Passing true refreshes the virtual file system before the lookup, and a path it cannot find
    // gives null.
    val vFile = VfsUtil.findFile(Paths.get(filePath), true) ?: return null
    return PsiManager.getInstance(project).findFile(vFile)
}

fun <T : PsiElement> IrLocation.getPsiElement(file: PsiFile, elemClass: Class<T>): T? =
    PsiTreeUtil.findElementOfClassAtRange(file, offset1, offset2, elemClass)

/**
 * The range is half-open, so offset2 is exclusive, and offsets past the text length throw.
 */
fun IrLocation.getText(project: Project): String? = getPsiFile(project)?.text?.substring(offset1 until offset2)

fun getModificationTimestamp(project: Project) = PsiModificationTracker.getInstance(project)?.modificationCount

fun PsiElement.getLocation(): IrLocation {
    val file = containingFile
    // Throws if the file has no backing document.
    val document = PsiDocumentManager.getInstance(project).getDocument(file)!!
    val line = document.getLineNumber(startOffset)
    // Example: startOffset 25 on a line starting at 20 gives column 5, stored as 6.
    val column = startOffset - document.getLineStartOffset(line)
    return IrLocation(filePath = file.virtualFile.path, offset1 = startOffset, offset2 = endOffset, line = line + 1, column = column + 1)
}

fun PsiNamedElement.getAttribute(): Attribute {
    return Attribute(getLocation().toString(), null, name)
}

/**
 * Exceptions of any other type propagate to the caller.
 */
fun catchDFAExceptions(project: Project, onException: (Exception) -> Unit = {}, block: Runnable) {
    try {
        block.run()
    } catch (e: DfaInvalidIrException) {
        onException(e)
        ApplicationManager.getApplication().invokeLater {
            // Open the offending file and highlight the invalid IR location
            val vFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(e.location.filePath)
            vFile?.let {
                // If the first editor opened is not a text editor, the selection is skipped but
                // the warning still shows.
                FileEditorManager.getInstance(project).openFile(it, true).firstOrNull()
            }?.let { it as? TextEditor }?.editor?.also { editor ->
                editor.selectionModel.setSelection(e.location.offset1, e.location.offset2)
                editor.caretModel.moveToOffset(e.location.offset1)
                editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
            }

            Messages.showWarningDialog(project, e.message, "DFA invalid IR error")
        }
    } catch (e: DfaInternalException) {
        onException(e)
        // Only internal errors print a stack trace.
        e.printStackTrace()
        ApplicationManager.getApplication().invokeLater {
            Messages.showWarningDialog(project, e.message, "DFA internal error")
        }
    }
}
