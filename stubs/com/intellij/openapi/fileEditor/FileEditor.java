// Stand-in for the IDE platform (not the platform): the editor of one opened file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

public interface FileEditor {
  VirtualFile getFile();

  JComponent getComponent();
}
