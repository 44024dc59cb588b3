// Stand-in for the IDE platform (not the platform): a place in a file to open.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
  private final VirtualFile file;
  private final int offset;

  public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
    this.file = file;
    this.offset = offset;
  }

  public VirtualFile getFile() {
    return file;
  }

  public int getOffset() {
    return offset;
  }
}
