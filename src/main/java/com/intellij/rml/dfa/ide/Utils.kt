/*
 * Helpers that map analysis locations to PSI files and text, read the PSI modification counter,
 * and build a location from a PSI element.
 */
package com.intellij.rml.dfa.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.rml.dfa.atttributes.Location
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import java.nio.file.Paths

fun getPsiFile(location: Location, project: Project): PsiFile? {
    // Returns null when the path has no virtual file. The true flag refreshes the file system if
    // needed.
    val file = VfsUtil.findFile(Paths.get(location.filePath), true) ?: return null
    return PsiManager.getInstance(project).findFile(file)
}

fun getTextFromLocation(location: Location, project: Project): String? {
    val text = getPsiFile(location, project)?.text
    // IntRange is inclusive, so the character at offset2 is included: offsets 4 to 6 yield three
    // characters.
    return text?.substring(IntRange(location.offset1, location.offset2))
}

fun getModificationTimestamp(project: Project): Long? {
    return PsiModificationTracker.getInstance(project)?.modificationCount
}

fun getLocation(element: PsiElement) : Location {
    val doc = PsiDocumentManager.getInstance(element.project).getDocument(element.containingFile)!!
    val line = doc.getLineNumber(element.startOffset)
    val column = element.startOffset - doc.getLineStartOffset(line)
    return Location(
            element.containingFile.virtualFile.path,
            element.startOffset,
            element.endOffset,
            line + 1,
            column + 1,
            null
        )
}
