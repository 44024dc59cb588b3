// Stand-in for the IDE platform (not the platform): the progress indicator of the task running on this thread.
package com.intellij.openapi.progress;

public final class ProgressManager {
  private static final ProgressManager instance = new ProgressManager();
  private final ThreadLocal<ProgressIndicator> current = new ThreadLocal<>();

  private ProgressManager() {
  }

  public static ProgressManager getInstance() {
    return instance;
  }

  /** The indicator of the task running on this thread, or null. */
  public ProgressIndicator getProgressIndicator() {
    return current.get();
  }

  /** Runs the task on this thread with the indicator as its current one. */
  public void runProcess(Runnable task, ProgressIndicator indicator) {
    ProgressIndicator previous = current.get();
    current.set(indicator);
    try {
      task.run();
    }
    finally {
      current.set(previous);
    }
  }
}
