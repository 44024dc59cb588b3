package com.intellij.rml.dfa.ui.console;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;

import java.util.List;

/**
 * Text output of the engine. printAttribute returns the number of characters it printed, so
 * callers can pad columns.
 */
public interface Console {
    void print(String str);

    void println();

    void println(String str);

    int printAttribute(Attribute attribute, DomainType domainType, List<Integer> varDependencies);

    /**
     * The text printed so far, or "" for consoles that keep none.
     */
    String getContent();
}
