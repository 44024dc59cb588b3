// Stand-in for the IDE platform (not the platform): searches of a file's syntax tree.
package com.intellij.psi.util;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class PsiTreeUtil {
  private PsiTreeUtil() {
  }

  /** The file itself when it is of the class and spans exactly startOffset..endOffset, or null: stand-in files have no
   * elements below them. */
  public static <T extends PsiElement> T findElementOfClassAtRange(PsiFile file, int startOffset, int endOffset, Class<T> elementClass) {
    TextRange range = file.getTextRange();
    boolean exact = range.getStartOffset() == startOffset && range.getEndOffset() == endOffset;
    return exact && elementClass.isInstance(file) ? elementClass.cast(file) : null;
  }
}
