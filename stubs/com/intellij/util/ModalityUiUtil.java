// Stand-in for the IDE platform (not the platform): runs UI work on the event thread.
package com.intellij.util;

import com.intellij.openapi.application.ModalityState;

import javax.swing.SwingUtilities;

public final class ModalityUiUtil {
  private ModalityUiUtil() {
  }

  /** Runs at once on the event thread, else queues the runnable there. */
  public static void invokeLaterIfNeeded(ModalityState state, Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run();
    else SwingUtilities.invokeLater(runnable);
  }
}
