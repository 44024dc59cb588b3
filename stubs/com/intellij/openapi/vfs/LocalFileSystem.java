// Stand-in for the IDE platform (not the platform): files on disk, one VirtualFile per path so that user data stays.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalFileSystem {
  private static final LocalFileSystem instance = new LocalFileSystem();
  private final Map<Path, VirtualFile> files = new ConcurrentHashMap<>();

  private LocalFileSystem() {
  }

  public static LocalFileSystem getInstance() {
    return instance;
  }

  /** The file at the path, or null when no regular file is there. */
  public VirtualFile refreshAndFindFileByPath(String path) {
    Path normalized = Paths.get(path).toAbsolutePath().normalize();
    if (!Files.isRegularFile(normalized)) return null;
    return files.computeIfAbsent(normalized, LocalFile::new);
  }

  private static final class LocalFile extends VirtualFile {
    private final Path path;

    LocalFile(Path path) {
      this.path = path;
    }

    @Override
    public String getName() {
      return path.getFileName().toString();
    }

    @Override
    public String getPath() {
      return path.toString().replace('\\', '/');
    }

    @Override
    public byte[] contentsToByteArray() throws IOException {
      return Files.readAllBytes(path);
    }
  }
}
