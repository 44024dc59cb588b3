/*
 * A Console whose print calls discard their text, for headless runs where nothing is shown or
 * kept.
 */
package com.intellij.rml.dfa.ui.console;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;

import java.util.List;

/**
 * Drops all output.
 */
public class EmptyConsole implements Console {
    @Override
    public void print(String str) {
    }

    @Override
    public void println() {
    }

    @Override
    public void println(String str) {
    }

    @Override
    public int printAttribute(Attribute attribute, DomainType domainType, List<Integer> varDependencies) {
        // Nothing is printed, so callers that pad columns get a width of zero.
        return 0;
    }

    @Override
    public String getContent() {
        return "";
    }
}
