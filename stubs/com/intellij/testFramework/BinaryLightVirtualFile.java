// Stand-in for the IDE platform (not the platform): a file of bytes that lives only in memory.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;

public class BinaryLightVirtualFile extends VirtualFile {
  private final String name;
  private final byte[] content;

  public BinaryLightVirtualFile(String name, byte[] content) {
    this.name = name;
    this.content = content;
  }

  @Override
  public String getName() {
    return name;
  }

  /** A file in memory has no place on disk; its path is its name. */
  @Override
  public String getPath() {
    return name;
  }

  @Override
  public byte[] contentsToByteArray() {
    return content.clone();
  }
}
