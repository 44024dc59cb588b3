/*
 * UICallback for a console. Plain messages go to standard output with an RML prefix; warnings,
 * errors and exceptions go to standard error, with a stack trace where a Throwable is given.
 * Questions print a prompt and read one line from standard input; a read error prints its trace
 * and gives the negative answer. Tasks run on new background threads that record their outcome in
 * a shared state field and report progress through a callback that prints percentages and never
 * cancels.
 */
package com.intellij.rml.dfa.ui;

import com.intellij.openapi.util.text.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ConsoleUI implements UICallback {
    private static final int STATE_TASK_FINISHED_OK = 0;
    private static final int STATE_TASK_FINISHED_FAILED = 1;
    private static final int STATE_TASK_RUNNING = 2;

    /**
     * Written only from task threads; nothing in this class reads it.
     */
    private int taskState = STATE_TASK_FINISHED_OK;

    /**
     * Progress callback handed to every task; its checkCancelled never throws, so tasks run here
     * cannot be cancelled.
     */
    private final ThreadCallback threadCallback = new ThreadCallback() {

        public void informProgress(final int completed, final int total, final String title) {
            // Multiplies before dividing in integer arithmetic: 3 of 8 gives 300 / 8 = 37, and a
            // total of 0 throws ArithmeticException.
            System.out.println( title + "... " + completed * 100 / total + "% completed");
        }

        public void informProgress(final String title) {
            System.out.println(title);
        }

        public void checkCancelled() {}
    };
    /**
     * When true, showMessage prints nothing, while warnings and errors still print.
     */
    private boolean myOnlyWarningsOrErrors;

    public ConsoleUI() {
    }

    public ConsoleUI(boolean onlyWarningsOrErrors) {
        this.myOnlyWarningsOrErrors = onlyWarningsOrErrors;
    }

    public void showMessage(String message){
        if (!myOnlyWarningsOrErrors) {
            System.out.println("RML>" + message);
        }
    }

    public void showWarningMessage(String warning) {
        System.err.println("RML WARNING>" + warning);
    }

    /**
     * showThreadName is ignored; the message is always printed.
     */
    public void showErrorMessage(String error, boolean showThreadName) {
        System.err.println("RML ERROR>" + error);
    }

    public void showWarning(String warning) {
        System.err.println("RML WARNING>" + warning);
    }

    public void showWarning(String warning, Throwable t) {
        System.err.println("RML WARNING>" + warning);
        t.printStackTrace();
    }

    /**
     * logOnly is ignored; the message and trace are always printed to standard error.
     */
    public void showError(String error, Throwable e, boolean logOnly) {
        System.err.println("RML ERROR>" + error);
        e.printStackTrace();
    }

    public void showError(String error, boolean logOnly) {
        System.err.println("RML ERROR>" + error);
    }

    public void showErrorWithMessage(String error, boolean showThreadName) {
        System.err.println("RML ERROR>" + error);
    }

    public void showErrorMessageWithHelp(String errorMessage, int messageId, boolean showThreadName) {
        System.err.println("RML ERROR>" + errorMessage);
    }

    public void showErrorWithMessage(String error, Throwable e, boolean logOnly) {
        System.err.println("RML ERROR>" + error);
        e.printStackTrace();
    }

    /**
     * Prints only getMessage, which may be null, and then the full trace.
     */
    public void showException(Throwable e, boolean logOnly) {
        System.err.println("RML EXCEPTION>" + e.getMessage());
        e.printStackTrace();
    }

    public boolean askConfirm(String question) {
        System.out.println("RML input>" + question + "[y/n]");
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String s = r.readLine();
            // Only a reply that lowercases to y returns true; any other line means no.
            return "y".equals(StringUtil.toLowerCase(s));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 1 for y, 0 for n, and -1 for any other reply or on a read error.
     */
    public int askConfirmWithCancel(String question) {
        System.out.println("RML input>" + question + "[y/n/c]");
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String s = r.readLine();
            if ("y".equals(StringUtil.toLowerCase(s))){
                return 1;
            }
            else if ("n".equals(StringUtil.toLowerCase(s))){
                return 0;
            }
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    public boolean askWarningConfirm(String question) {
        System.out.println("RML WARNING>" + question + "[y/n]");
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String s = r.readLine();
            return "y".equals(StringUtil.toLowerCase(s));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public boolean askWarningConfirm(String message, String yesButtonName, String noButtonName) {
        // The button names only label the prompt; the reply is still read as y or n.
        System.out.println("RML WARNING>" + message + "[" + yesButtonName + "(y)/" + noButtonName + "(n)]");
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String s = r.readLine();
            return "y".equals(StringUtil.toLowerCase(s));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * With a non-empty default, the default is offered first and returned on y; otherwise, or on
     * any other reply, the next line is the answer. defaultValue must not be null.
     */
    public String input(String request, String defaultValue) {
        System.out.println("RML input>" + request + ": ");
        // One reader for both reads, so the line after the confirmation is not lost in a buffer.
        final BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (defaultValue.length() != 0) {
            System.out.print(defaultValue + " [y/n]");
            try {
                String s = r.readLine();
                if ("y".equals(StringUtil.toLowerCase(s))) {
                    return defaultValue;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // A failed confirmation read gives an empty string, not the default.
                return "";
            }
        }
        try {
            // Returns null at end of input.
            return r.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached only when the second read fails.
        return defaultValue;
    }

    /**
     * Each call starts its own thread and returns at once, so concurrent tasks overwrite the
     * shared state.
     */
    public void runAsyncThread(final Task task, final boolean isSystemTask) {
        new Thread(() -> {
            try {
                taskState = STATE_TASK_RUNNING;
                // System tasks run without printing their name.
                if (!isSystemTask) System.out.println(task.getName());
                task.run(threadCallback);
                taskState = STATE_TASK_FINISHED_OK;
            } catch (Throwable e) {
                taskState = STATE_TASK_FINISHED_FAILED;
                showException(e, true);
            }
        }, "console ui").start();
    }

    /**
     * Runs the tasks in order on one thread, and the first failure stops the rest; a null array
     * does nothing, not even printing the name.
     */
    public void runAllAsyncThreads(final Task[] tasks, final String name) {
        if (tasks == null) return;
        System.out.println(name);
        new Thread("console ui async") {
            public void run() {
                try {
                    taskState = STATE_TASK_RUNNING;
                    for (final Task task : tasks) {
                        System.out.println(task.getName());
                        task.run(threadCallback);
                    }
                    taskState = STATE_TASK_FINISHED_OK;
                } catch (Throwable e) {
                    taskState = STATE_TASK_FINISHED_FAILED;
                    showException(e, true);
                }
            }
        }.start();
    }
}
