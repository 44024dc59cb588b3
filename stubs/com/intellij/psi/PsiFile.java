// Stand-in for the IDE platform (not the platform): a file as the root of its syntax tree. The host parses no
// language, so a file has no children; a language plug-in may subclass it.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiFile implements PsiElement {
  private final Project project;
  private final VirtualFile virtualFile;

  public PsiFile(Project project, VirtualFile virtualFile) {
    this.project = project;
    this.virtualFile = virtualFile;
  }

  public String getName() {
    return virtualFile.getName();
  }

  public VirtualFile getVirtualFile() {
    return virtualFile;
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  /** The current text of the file's document. */
  public String getText() {
    return PsiDocumentManager.getInstance(project).getDocument(this).getText();
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(0, getText().length());
  }

  @Override
  public String toString() {
    return "PsiFile: " + getName();
  }
}
