// Stand-in for the IDE platform (not the platform): the text of a file or console, held in a Swing document that
// the editors showing it share.
package com.intellij.openapi.editor;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;

public class Document {
  private final PlainDocument swingDocument = new PlainDocument();

  public Document(CharSequence text) {
    try {
      swingDocument.insertString(0, text.toString(), null);
    }
    catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getText() {
    try {
      return swingDocument.getText(0, swingDocument.getLength());
    }
    catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  public int getTextLength() {
    return swingDocument.getLength();
  }

  /** The 0-based line holding the offset; an offset outside the text throws. */
  public int getLineNumber(int offset) {
    if (offset < 0 || offset > getTextLength()) throw new IndexOutOfBoundsException("Wrong offset: " + offset);
    return swingDocument.getDefaultRootElement().getElementIndex(offset);
  }

  public int getLineStartOffset(int line) {
    Element root = swingDocument.getDefaultRootElement();
    if (line < 0 || line >= root.getElementCount()) throw new IndexOutOfBoundsException("Wrong line: " + line);
    return root.getElement(line).getStartOffset();
  }

  public void insertString(int offset, String text) {
    try {
      swingDocument.insertString(offset, text, null);
    }
    catch (BadLocationException e) {
      throw new IndexOutOfBoundsException(e.getMessage());
    }
  }

  /** The Swing document that editors show and edit. */
  public PlainDocument getSwingDocument() {
    return swingDocument;
  }
}
