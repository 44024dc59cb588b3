// Stand-in for the IDE platform (not the platform): an element of a file's syntax tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  Project getProject();

  PsiFile getContainingFile();

  TextRange getTextRange();
}
