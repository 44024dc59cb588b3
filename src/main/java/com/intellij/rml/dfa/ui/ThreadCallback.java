/*
 * Progress reporting for long tasks, combined with the Cancellation check that interpreters such
 * as StmtWhile call between steps.
 */
package com.intellij.rml.dfa.ui;

import com.intellij.rml.dfa.Cancellation;

public interface ThreadCallback extends Cancellation {
    void informProgress(int completed, int total, String msg);

    void informProgress(String msg);

    void checkCancelled();

}
