package com.intellij.rml.dfa.atttributes;

import java.math.BigInteger;

import org.jetbrains.annotations.Nullable;

/**
 * Represents an attribute in the program.
 */
public class Attribute implements Comparable<Attribute> {

    /**
     * An attribute encoded as a string.
     */
    private final String key;

    /**
     * Display text used by toString and withLocation; the single-argument constructor sets it to
     * the key.
     */
    private final String prettyName;

    /**
     * Original location of the attribute in the source of the client program
     * (optional, used only for pretty-printing the result of the analysis to the user)
     */
    private final Location location;

    public Attribute(String key, Location location, String prettyName) {
        this.key = key;
        this.location = location;
        this.prettyName = prettyName;
    }

    public Attribute(String key) {
        this.key = key;
        this.prettyName = key;
        location = null;
    }

    public String getKey() {
        return key;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * An extension of {@link #toString} that also includes the location, if there is one.
     */
    public String withLocation() {
        return location != null ? prettyName + " (" + location + ")" : prettyName;
    }

    /** @see Attribute#withLocation() */
    @Override
    public String toString() {
        return prettyName;
    }

    /**
     * Keys that parse as integers sort numerically and come before all other keys, which sort as
     * strings. For example "2" < "10" < "a". Equal keys return 0 without parsing.
     */
    @Override
    public int compareTo(Attribute attr) {
        boolean leftIsComparable = isComparable();
        boolean rightIsComparable = attr.isComparable();

        if (leftIsComparable && rightIsComparable) {
            if (key.equals(attr.key)) {
                return 0;
            } else {
                return toBigIntOrNull().compareTo(attr.toBigIntOrNull());
            }
        } else if (!leftIsComparable && !rightIsComparable) {
            return key.compareTo(attr.key);
        } else if (leftIsComparable) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Returns true if attribute can be treated as an integer (i.e. the key is an integer)
     */
    public boolean isComparable() {
        // An empty key is never an integer, and this check also guards charAt(0).
        if (key.isEmpty()) return false;

        char firstChar = key.charAt(0);
        // The first-character test skips BigInteger parsing, and its exception, for most
        // non-numeric keys. A key starting with '+' is therefore never comparable.
        boolean isPossibleInteger = firstChar == '-' || (firstChar >= '0' && firstChar <= '9');

        return isPossibleInteger && toBigIntOrNull() != null;

    }

    /**
     * Equality and hash use only the key; location and prettyName are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Attribute) {
            Attribute attribute = (Attribute) obj;
            return this.key.equals(attribute.key);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Returns null when the key does not parse as a base-10 integer.
     */
    @Nullable
    private BigInteger toBigIntOrNull() {
        try {
            return new BigInteger(key);
        } catch (NumberFormatException ignore) {
            return null;
        }
    }
}
