// Stand-in for the IDE platform (not the platform): message dialogs. Without a display the message goes to stderr
// and a question is answered CANCEL, as if the dialog were closed.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import java.awt.GraphicsEnvironment;

public final class Messages {
  public static final int YES = 0;
  public static final int NO = 1;
  public static final int CANCEL = 2;

  private Messages() {
  }

  public static void showInfoMessage(String message, String title) {
    show(message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void showWarningDialog(Project project, String message, String title) {
    show(message, title, JOptionPane.WARNING_MESSAGE);
  }

  /** YES, NO or CANCEL for the three buttons; closing the dialog gives CANCEL. */
  public static int showYesNoCancelDialog(String message, String title, String yesText, String noText, String cancelText, Icon icon) {
    if (GraphicsEnvironment.isHeadless()) {
      System.err.println("[" + title + "] " + message + " -> " + cancelText);
      return CANCEL;
    }
    int answer = JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                                              icon, new Object[]{yesText, noText, cancelText}, yesText);
    return answer == 0 ? YES : answer == 1 ? NO : CANCEL;
  }

  private static void show(String message, String title, int type) {
    if (GraphicsEnvironment.isHeadless()) System.err.println("[" + title + "] " + message);
    else JOptionPane.showMessageDialog(null, message, title, type);
  }
}
