// Stand-in for the IDE platform (not the platform): a console shown in a read-only editor; a link is highlighted
// text that runs its HyperlinkInfo when clicked.
package com.intellij.execution.impl;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class ConsoleViewImpl implements ConsoleView {
  private static final Color LINK = new Color(0xD6E4FF);
  private final Project project;
  private final Editor editor;
  private final List<Link> links = new ArrayList<>();

  private record Link(int start, int end, HyperlinkInfo info) {
  }

  public ConsoleViewImpl(Project project) {
    this.project = project;
    editor = new Editor(project, new Document(""), null, true);
    JTextArea text = editor.getContentComponent();
    text.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int offset = text.viewToModel2D(e.getPoint());
        for (Link link : links) {
          if (offset >= link.start && offset < link.end) link.info.navigate(ConsoleViewImpl.this.project);
        }
      }
    });
  }

  public Editor getEditor() {
    return editor;
  }

  @Override
  public JComponent getComponent() {
    return editor.getComponent();
  }

  @Override
  public JComponent getPreferredFocusableComponent() {
    return editor.getContentComponent();
  }

  @Override
  public void print(String text, ConsoleViewContentType contentType) {
    // The content type is ignored, so all output looks alike, and the text goes into the document
    // at once; the platform console colours text by its content type and buffers output before
    // showing it.
    editor.getDocument().insertString(editor.getDocument().getTextLength(), text);
    editor.getCaretModel().moveToOffset(editor.getDocument().getTextLength());
  }

  @Override
  public void printHyperlink(String text, HyperlinkInfo info) {
    int start = editor.getDocument().getTextLength();
    print(text, ConsoleViewContentType.NORMAL_OUTPUT);
    links.add(new Link(start, start + text.length(), info));
    try {
      editor.getContentComponent().getHighlighter().addHighlight(start, start + text.length(), new DefaultHighlighter.DefaultHighlightPainter(LINK));
    }
    catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void dispose() {
    links.clear();
  }
}
