/*
 * A Console that writes straight to standard output without keeping a copy, for runs whose output
 * goes to a terminal.
 */
package com.intellij.rml.dfa.ui.console;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;

import java.util.List;

/**
 * Prints to System.out and keeps nothing, so getContent is "".
 */
public class SystemConsole implements Console {
    @Override
    public void print(String str) {
        System.out.print(str);
    }

    @Override
    public void println() {
        System.out.println();
    }

    @Override
    public void println(String str) {
        System.out.println(str);
    }

    @Override
    public int printAttribute(Attribute attribute, DomainType domainType, List<Integer> varDependencies) {
        String value = attribute.toString();
        System.out.print(value);
        // Returns the character count of the attribute's text so that callers such as
        // RelationsConsole can pad the column to its width.
        return value.length();
    }

    @Override
    public String getContent() {
        return "";
    }
}
