/*
 * Checks the three outcomes of catchDFAExceptions: an invalid-IR error goes to the handler and
 * opens its source with the location selected, an internal error goes to the handler without
 * opening anything, and any other exception is rethrown unchanged.
 */
package com.intellij.rml.dfa.devtools

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.api.ir.DfaInvalidIrException
import com.intellij.rml.dfa.api.ir.IrLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.SwingUtilities

class CatchDFAExceptionsTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `an invalid IR opens its file with the location selected, an internal error opens nothing, others propagate`() {
    val project = Project("test")
    val source = File(dir, "main.src").apply { writeText("fun main() {\n  x = y\n}\n") }
    // The offsets 15 to 20 cover "x = y": "fun main() {\n" is 13 characters, plus two spaces,
    // gives 15, and the five characters of "x = y" end at 20.
    val invalid = DfaInvalidIrException("y is not declared", IrLocation(source.path, 15, 20, 2, 3))
    val caught = mutableListOf<Exception>()

    catchDFAExceptions(project, { caught += it }) { throw invalid }
    // Opening the editor is queued on the Swing event thread, so an empty invokeAndWait lets it
    // finish before the editor is read.
    SwingUtilities.invokeAndWait {}
    val editor = (FileEditorManager.getInstance(project).selectedEditor as TextEditor).editor
    assertEquals(source.canonicalPath, editor.virtualFile.path)
    assertEquals("x = y", editor.document.text.substring(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd))
    assertEquals(15, editor.caretModel.offset)

    val internal = DfaInternalException("inconsistent CFG")
    catchDFAExceptions(project, { caught += it }) { throw internal }
    SwingUtilities.invokeAndWait {}
    // Still one open file, so the internal error opened nothing.
    assertEquals(1, FileEditorManager.getInstance(project).openFiles.size)
    assertEquals(listOf<Exception>(invalid, internal), caught)

    val other = IllegalStateException()
    // Called without a handler, the IllegalStateException passes through as the same instance.
    assertSame(other, assertThrows<IllegalStateException> { catchDFAExceptions(project) { throw other } })
  }
}
