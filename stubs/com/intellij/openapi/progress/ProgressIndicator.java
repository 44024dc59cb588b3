// Stand-in for the IDE platform (not the platform): progress text and fraction of a task, and its cancellation.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  String getText();

  void setText(String text);

  double getFraction();

  void setFraction(double fraction);

  void cancel();

  boolean isCanceled();

  /** Throws a CancellationException once the task is cancelled. */
  void checkCanceled();
}
