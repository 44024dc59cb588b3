// Stand-in for the IDE platform (not the platform): the PSI files of a project, one per text file.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.BinaryLightVirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PsiManager {
  private final Project project;
  private final Map<VirtualFile, PsiFile> files = new ConcurrentHashMap<>();

  public PsiManager(Project project) {
    this.project = project;
  }

  public static PsiManager getInstance(Project project) {
    return project.getService(PsiManager.class);
  }

  /** Null for a binary file, which has no text. */
  public PsiFile findFile(VirtualFile file) {
    if (file instanceof BinaryLightVirtualFile) return null;
    return files.computeIfAbsent(file, f -> new PsiFile(project, f));
  }
}
