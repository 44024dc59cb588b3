// Stand-in for the IDE platform (not the platform): an editor of a Document, a JTextArea with its caret, selection,
// scrolling and settings.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class Editor {
  private final Document document;
  private final VirtualFile file;
  private final JTextArea textArea;
  private final JScrollPane component;
  private final CaretModel caretModel = new CaretModel();
  private final SelectionModel selectionModel = new SelectionModel();
  private final ScrollingModel scrollingModel = new ScrollingModel();
  private final EditorSettings settings = new EditorSettings();

  /** An editor of the document of the file (null for a console); a viewer is read-only. */
  public Editor(Project project, Document document, VirtualFile file, boolean viewer) {
    this.document = document;
    this.file = file;
    textArea = new JTextArea(document.getSwingDocument());
    textArea.setEditable(!viewer);
    // The font is a plain monospaced one at Swing's default size, unlike the platform editor,
    // which takes its font and size from the editor colour scheme.
    textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
    component = new JScrollPane(textArea);
  }

  public Document getDocument() {
    return document;
  }

  public VirtualFile getVirtualFile() {
    return file;
  }

  public JComponent getComponent() {
    return component;
  }

  public JTextArea getContentComponent() {
    return textArea;
  }

  public CaretModel getCaretModel() {
    return caretModel;
  }

  public SelectionModel getSelectionModel() {
    return selectionModel;
  }

  public ScrollingModel getScrollingModel() {
    return scrollingModel;
  }

  public EditorSettings getSettings() {
    return settings;
  }

  public class CaretModel {
    public int getOffset() {
      return textArea.getCaretPosition();
    }

    public Caret getCurrentCaret() {
      return new Caret();
    }

    /** Moves the caret; a selection made before stays. */
    public void moveToOffset(int offset) {
      textArea.getCaret().setDot(Math.max(0, Math.min(offset, document.getTextLength())));
    }
  }

  public class Caret {
    public int getOffset() {
      return textArea.getCaretPosition();
    }
  }

  /** The selection is a highlight of its own, so that moving the caret keeps it. */
  public class SelectionModel {
    private Object highlight;
    private int selectionStart;
    private int selectionEnd;

    public void setSelection(int startOffset, int endOffset) {
      if (highlight != null) textArea.getHighlighter().removeHighlight(highlight);
      selectionStart = startOffset;
      selectionEnd = endOffset;
      try {
        highlight = textArea.getHighlighter().addHighlight(startOffset, endOffset,
          new DefaultHighlighter.DefaultHighlightPainter(textArea.getSelectionColor()));
      }
      catch (BadLocationException e) {
        throw new IndexOutOfBoundsException(e.getMessage());
      }
    }

    /**
     * Before any setSelection this gives 0, and afterwards the last start set, even once the caret
     * has moved away; the platform instead gives the caret offset when nothing is selected.
     */
    public int getSelectionStart() {
      return selectionStart;
    }

    public int getSelectionEnd() {
      return selectionEnd;
    }
  }

  public class ScrollingModel {
    /** Scrolls the caret into view; an editor not laid out yet has nothing to scroll. */
    public void scrollToCaret(ScrollType scrollType) {
      try {
        Rectangle2D caret = textArea.modelToView2D(textArea.getCaretPosition());
        if (caret == null) return;
        Rectangle visible = textArea.getVisibleRect();
        int y = (int)caret.getY() - Math.max(0, visible.height - (int)caret.getHeight()) / 2;
        textArea.scrollRectToVisible(new Rectangle(0, Math.max(0, y), 1, Math.max(visible.height, 1)));
      }
      catch (BadLocationException e) {
        throw new IndexOutOfBoundsException(e.getMessage());
      }
    }
  }

  public class EditorSettings {
    public boolean isUseSoftWraps() {
      return textArea.getLineWrap();
    }

    public void setUseSoftWraps(boolean useSoftWraps) {
      textArea.setLineWrap(useSoftWraps);
      textArea.setWrapStyleWord(useSoftWraps);
    }
  }
}
