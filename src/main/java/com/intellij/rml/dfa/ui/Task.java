package com.intellij.rml.dfa.ui;

import com.intellij.rml.dfa.Cancellation;

import org.jetbrains.annotations.NotNull;

/**
 * A named unit of work; the name is what consoles and progress report while it runs.
 */
public abstract class Task {
    private final String name;

    protected Task(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void run(@NotNull Cancellation cancellation);
}
