// Stand-in for the IDE platform (not the platform): a text file that lives only in memory.
package com.intellij.testFramework;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
  private final String name;
  private final CharSequence content;

  public LightVirtualFile(String name, Language language, CharSequence content) {
    this.name = name;
    this.content = content;
  }

  public LightVirtualFile(String name, CharSequence content) {
    this(name, null, content);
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

  public CharSequence getContent() {
    return content;
  }

  @Override
  public byte[] contentsToByteArray() {
    return content.toString().getBytes(StandardCharsets.UTF_8);
  }
}
