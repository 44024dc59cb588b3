// Stand-in for the IDE platform (not the platform): the opened files of a project, one editor tab each. Text files
// open in a text editor (read-only when their file type says so); binary files show their bytes as text, with a
// button that opens them in the desktop's viewer (e.g. an SVG in the browser).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.BinaryLightVirtualFile;
import standin.Plugins;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FileEditorManager {
  private final Project project;
  private final List<FileEditor> editors = new ArrayList<>();
  private final JTabbedPane tabs = new JTabbedPane();

  public FileEditorManager(Project project) {
    this.project = project;
  }

  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  /** Opens the file in a new tab, or finds its tab; focusEditor selects the tab. */
  public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    FileEditor editor = editors.stream().filter(e -> e.getFile() == file).findFirst().orElse(null);
    if (editor == null) {
      editor = file instanceof BinaryLightVirtualFile ? new BinaryEditor(file) : new TextFileEditor(file);
      editors.add(editor);
      tabs.addTab(file.getName(), editor.getComponent());
    }
    if (focusEditor) tabs.setSelectedComponent(editor.getComponent());
    return new FileEditor[]{editor};
  }

  /** Opens the file and puts the caret at the descriptor's offset; null if the file is not text. */
  public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    FileEditor[] opened = openFile(descriptor.getFile(), focusEditor);
    if (!(opened[0] instanceof TextEditor)) return null;
    Editor editor = ((TextEditor)opened[0]).getEditor();
    editor.getCaretModel().moveToOffset(descriptor.getOffset());
    return editor;
  }

  public synchronized VirtualFile[] getOpenFiles() {
    return editors.stream().map(FileEditor::getFile).toArray(VirtualFile[]::new);
  }

  /** The editor of the selected tab, or null. */
  public synchronized FileEditor getSelectedEditor() {
    int index = tabs.getSelectedIndex();
    return index < 0 ? null : editors.get(index);
  }

  /** The editor tabs, for the host window to show. */
  public JComponent getComponent() {
    return tabs;
  }

  private final class TextFileEditor implements TextEditor {
    private final VirtualFile file;
    private final Editor editor;

    TextFileEditor(VirtualFile file) {
      this.file = file;
      PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
      LanguageFileType fileType = Plugins.fileType(file.getExtension());
      editor = new Editor(project, PsiDocumentManager.getInstance(project).getDocument(psiFile), file,
                          fileType != null && fileType.isReadOnly());
    }

    @Override
    public VirtualFile getFile() {
      return file;
    }

    @Override
    public JComponent getComponent() {
      return editor.getComponent();
    }

    @Override
    public Editor getEditor() {
      return editor;
    }
  }

  private static final class BinaryEditor implements FileEditor {
    private final VirtualFile file;
    private final JPanel component = new JPanel(new BorderLayout());

    BinaryEditor(VirtualFile file) {
      this.file = file;
      byte[] bytes;
      try {
        bytes = file.contentsToByteArray();
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      JTextArea text = new JTextArea(new String(bytes, StandardCharsets.UTF_8));
      text.setEditable(false);
      JButton open = new JButton("Open in viewer");
      open.addActionListener(e -> {
        try {
          Path copy = Files.createTempFile("standin-", "-" + file.getName());
          Files.write(copy, bytes);
          Desktop.getDesktop().open(copy.toFile());
        }
        catch (IOException | UnsupportedOperationException ex) {
          text.append("\n\nCannot open a viewer: " + ex.getMessage());
        }
      });
      component.add(open, BorderLayout.NORTH);
      component.add(new JScrollPane(text), BorderLayout.CENTER);
    }

    @Override
    public VirtualFile getFile() {
      return file;
    }

    @Override
    public JComponent getComponent() {
      return component;
    }
  }
}
