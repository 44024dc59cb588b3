/*
 * UICallback that shows nothing and answers every question in the negative: confirmations return
 * false and input returns null instead of the default.
 */
package com.intellij.rml.dfa.ui;

public class EmptyUI implements UICallback {
    public void showMessage(String message){}

    public void showWarningMessage(String warning) {}

    public void showErrorMessage(String title, boolean logOnly) {}
    public void showErrorMessageWithHelp(String message, int helpContextNumber, boolean logOnly) {}
    public void showError(String error, boolean logOnly) {}
    public void showErrorWithMessage(String message, boolean logOnly) {};
    public void showError(String error, Throwable e, boolean logOnly) {};
    public void showErrorWithMessage(String message, Throwable e, boolean logOnly) {};

    public void showWarning(String warning) {}
    public void showWarning(String warning, Throwable t) {}
    public void showException(Throwable e, boolean logOnly) {}

    /**
     * Declining by default means any step that waits on a confirmation is skipped.
     */
    public boolean askConfirm(String question) { return false; }
    public boolean askWarningConfirm(String question) { return false; }

    public boolean askWarningConfirm(String message, String yesButtonName, String noButtonName) { return false; }

    public String input(String request, String defaultValue) { return null;}
}
