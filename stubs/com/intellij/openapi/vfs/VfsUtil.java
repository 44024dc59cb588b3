// Stand-in for the IDE platform (not the platform): finds files on disk.
package com.intellij.openapi.vfs;

import java.nio.file.Path;

public final class VfsUtil {
  private VfsUtil() {
  }

  /** The host reads the disk on each look-up, so there is nothing to refresh. */
  public static VirtualFile findFile(Path path, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString());
  }
}
