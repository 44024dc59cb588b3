/*
 * User-facing channel for messages, warnings, errors, confirmations and text input; ConsoleUI
 * prints and reads standard input, while EmptyUI stays silent and declines.
 */
package com.intellij.rml.dfa.ui;

public interface UICallback {
    void showMessage(String message);

    void showWarningMessage(String warning);

    void showErrorMessage(String title, boolean logOnly);
    void showErrorMessageWithHelp(String message, int helpContextNumber, boolean logOnly);
    void showError(String error, boolean logOnly);
    void showErrorWithMessage(String message, boolean logOnly);
    void showError(String error, Throwable e, boolean logOnly);
    void showErrorWithMessage(String message, Throwable e, boolean logOnly);

    void showWarning(String warning);
    void showWarning(String warning, Throwable t);
    void showException(Throwable e, boolean logOnly);

    boolean askConfirm(String question);
    boolean askWarningConfirm(String question);

    boolean askWarningConfirm(String message, String yesButtonName, String noButtonName);

    /**
     * May return null: EmptyUI always does, and ConsoleUI does at end of input; FileConfigs stores
     * null as an empty string.
     */
    String input(String request, String defaultValue);
}
