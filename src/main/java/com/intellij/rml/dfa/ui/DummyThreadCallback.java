/*
 * ThreadCallback that ignores progress and never signals cancellation, for tasks with no one
 * watching.
 */
package com.intellij.rml.dfa.ui;

public class DummyThreadCallback implements ThreadCallback {

    public void checkCancelled() {
    }

    public void informProgress(String msg) {
    }

    public void informProgress(int completed, int total, String msg) {
    }
}
