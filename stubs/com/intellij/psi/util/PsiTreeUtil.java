// Stand-in for the IDE platform (not the platform): searches of a file's syntax tree.
package com.intellij.psi.util;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class PsiTreeUtil {
  private PsiTreeUtil() {
  }

  /** The outermost element of the class that spans exactly startOffset..endOffset, or null. */
  public static <T extends PsiElement> T findElementOfClassAtRange(PsiFile file, int startOffset, int endOffset, Class<T> elementClass) {
    return find(file, startOffset, endOffset, elementClass);
  }

  private static <T extends PsiElement> T find(PsiElement element, int startOffset, int endOffset, Class<T> elementClass) {
    TextRange range = element.getTextRange();
    if (range.getStartOffset() > startOffset || range.getEndOffset() < endOffset) return null;
    if (elementClass.isInstance(element) && range.getStartOffset() == startOffset && range.getEndOffset() == endOffset) {
      return elementClass.cast(element);
    }
    for (PsiElement child : element.getChildren()) {
      T found = find(child, startOffset, endOffset, elementClass);
      if (found != null) return found;
    }
    return null;
  }
}
