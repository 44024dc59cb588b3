/*
 * A Console that appends all text to one in-memory StringBuilder, so a caller can read the whole
 * output afterwards.
 */
package com.intellij.rml.dfa.ui.console;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;

import java.util.List;

/**
 * Keeps everything printed in a buffer; getContent returns it.
 */
public class StringConsole implements Console {
    /**
     * Protected, so subclasses can append to or read the same buffer.
     */
    protected final StringBuilder buffer = new StringBuilder();

    @Override
    public void print(String str) {
        buffer.append(str);
    }

    @Override
    public void println() {
        buffer.append('\n');
    }

    @Override
    public void println(String str) {
        buffer.append(str).append('\n');
    }

    @Override
    public int printAttribute(Attribute attribute, DomainType domainType, List<Integer> varDependencies) {
        String value = attribute.toString();
        buffer.append(value);
        // The length of the attribute's text is the column width it used, e.g. an attribute
        // printed as "x_12" returns 4.
        return value.length();
    }

    @Override
    public String getContent() {
        return buffer.toString();
    }
}
