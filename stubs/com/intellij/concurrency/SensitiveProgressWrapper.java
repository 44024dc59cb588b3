// Stand-in for the IDE platform (not the platform): an indicator that shows its progress on the original one and
// is cancelled with it, while cancelling the wrapper leaves the original running.
package com.intellij.concurrency;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;

public class SensitiveProgressWrapper extends ProgressIndicatorBase {
  private final ProgressIndicator original;

  public SensitiveProgressWrapper(ProgressIndicator original) {
    this.original = original;
  }

  @Override
  public void setText(String text) {
    super.setText(text);
    original.setText(text);
  }

  @Override
  public void setFraction(double fraction) {
    super.setFraction(fraction);
    original.setFraction(fraction);
  }

  @Override
  public boolean isCanceled() {
    return super.isCanceled() || original.isCanceled();
  }
}
