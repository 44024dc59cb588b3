// Stand-in for the IDE platform (not the platform): the documents of a project's files; every edit of a document
// counts as a PSI modification.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.PsiModificationTracker;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads each virtual file's document once, decoding UTF-8 and rethrowing read failures unchecked;
 * every insertion or removal in it bumps the project's modification count, while attribute changes
 * do not.
 */
public class PsiDocumentManager {
  private final Project project;
  private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();

  public PsiDocumentManager(Project project) {
    this.project = project;
  }

  public static PsiDocumentManager getInstance(Project project) {
    return project.getService(PsiDocumentManager.class);
  }

  public Document getDocument(PsiFile file) {
    return documents.computeIfAbsent(file.getVirtualFile(), this::load);
  }

  private Document load(VirtualFile file) {
    Document document;
    try {
      document = new Document(new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    PsiModificationTracker tracker = PsiModificationTracker.getInstance(project);
    document.getSwingDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        tracker.incModificationCount();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        tracker.incModificationCount();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
      }
    });
    return document;
  }
}
