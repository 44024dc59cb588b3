// Stand-in for the IDE platform (not the platform): an action on the selected text editor and its file.
package com.intellij.codeInsight.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

public abstract class CodeInsightAction extends AnAction {
  protected abstract CodeInsightActionHandler getHandler();

  /** Does nothing without a project or a selected text editor whose file has PSI. */
  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) return;
    FileEditor selected = FileEditorManager.getInstance(project).getSelectedEditor();
    if (!(selected instanceof TextEditor)) return;
    PsiFile file = PsiManager.getInstance(project).findFile(selected.getFile());
    if (file == null) return;
    getHandler().invoke(project, ((TextEditor)selected).getEditor(), file);
  }
}
