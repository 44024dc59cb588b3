package com.intellij.rml.dfa.utils;

public final class StringHelper {
    private StringHelper() {
    }

    /**
     * Joins the items with ", ", e.g. ["a", "b"] gives "a, b".
     */
    public static String makeCommaList(String[] items) {
        return String.join(", ", items);
    }
}
