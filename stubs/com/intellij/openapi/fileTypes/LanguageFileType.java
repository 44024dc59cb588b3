// Stand-in for the IDE platform (not the platform): a file type of one language; the host opens files by the
// extension a plugin.xml fileType entry gives, read-only when the type says so.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

import javax.swing.Icon;

public abstract class LanguageFileType {
  protected LanguageFileType(Language language) {
  }

  public abstract String getName();

  public abstract String getDescription();

  public abstract String getDefaultExtension();

  public abstract Icon getIcon();

  public boolean isReadOnly() {
    return false;
  }
}
