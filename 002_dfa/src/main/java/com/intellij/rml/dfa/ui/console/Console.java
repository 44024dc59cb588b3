package com.intellij.rml.dfa.ui.console;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;

import java.util.List;

/**
 * Text output of the engine.
 */
public interface Console {
    void print(String str);

    void println();

    void println(String str);

    /**
     * Prints one attribute of the given type and returns the length of the printed text.
     */
    int printAttribute(Attribute attribute, DomainType domainType, List<Integer> varDependencies);

    String getContent();
}
