// Stand-in for the IDE platform (not the platform): counts the changes of a project's files.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;

import java.util.concurrent.atomic.AtomicLong;

public class PsiModificationTracker {
  private final AtomicLong count = new AtomicLong();

  public PsiModificationTracker(Project project) {
  }

  public static PsiModificationTracker getInstance(Project project) {
    return project.getService(PsiModificationTracker.class);
  }

  public long getModificationCount() {
    return count.get();
  }

  public void incModificationCount() {
    count.incrementAndGet();
  }
}
