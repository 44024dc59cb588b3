package com.intellij.rml.dfa.ui;

import com.intellij.rml.dfa.ui.console.Console;
import com.intellij.rml.dfa.ui.console.EmptyConsole;

/**
 * The console, the UI callback and the configs that one analysis reports to. The configs are set
 * by RMLInstancesFactory.init.
 */
public class UIInstancesProvider {
    private final Console console;
    private final UICallback uiCallback;
    private IConfigs configs;

    /**
     * Headless: console output is dropped, only warnings and errors are shown.
     */
    public UIInstancesProvider() {
        this(new EmptyConsole(), new ConsoleUI(true));
    }

    public UIInstancesProvider(Console console, UICallback uiCallback) {
        this.console = console;
        this.uiCallback = uiCallback;
    }

    public Console getConsole() {
        return console;
    }

    public UICallback getUICallback() {
        return uiCallback;
    }

    public IConfigs getConfigs() {
        return configs;
    }

    public void setConfigs(IConfigs configs) {
        this.configs = configs;
    }
}
