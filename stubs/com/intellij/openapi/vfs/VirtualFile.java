// Stand-in for the IDE platform (not the platform): a file, on disk or in memory, with user data.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;

import java.io.IOException;

public abstract class VirtualFile extends UserDataHolderBase {
  public abstract String getName();

  public abstract String getPath();

  public abstract byte[] contentsToByteArray() throws IOException;

  /** The part of the name after the last dot, or null. */
  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ": " + getPath();
  }
}
