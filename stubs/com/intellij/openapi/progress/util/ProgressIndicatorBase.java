// Stand-in for the IDE platform (not the platform): a plain progress indicator that holds its state.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

import java.util.concurrent.CancellationException;

public class ProgressIndicatorBase implements ProgressIndicator {
  private volatile String text = "";
  private volatile double fraction;
  private volatile boolean canceled;

  @Override
  public String getText() {
    return text;
  }

  @Override
  public void setText(String text) {
    this.text = text;
  }

  @Override
  public double getFraction() {
    return fraction;
  }

  @Override
  public void setFraction(double fraction) {
    this.fraction = fraction;
  }

  @Override
  public void cancel() {
    canceled = true;
  }

  @Override
  public boolean isCanceled() {
    return canceled;
  }

  @Override
  public void checkCanceled() {
    // Throws a plain CancellationException, where the platform's indicator throws
    // ProcessCanceledException.
    if (isCanceled()) throw new CancellationException("Cancelled: " + text);
  }
}
