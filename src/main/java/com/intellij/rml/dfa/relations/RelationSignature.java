package com.intellij.rml.dfa.relations;

import com.intellij.rml.dfa.domains.DomainType;

import java.util.Arrays;

/**
 * Encodes the "prototype" of a relation instance.
 * That is, the relation with its name and domains.
 */
public class RelationSignature {

    /**
     * Shared zero-length array.
     */
    public static final RelationSignature[] EMPTY_ARRAY = {};

    /**
     * Name of the relation
     */
    private final String name;
    /**
     * Domains of the relation
     */
    private final DomainType[] types;

    public RelationSignature(String name, DomainType[] types) {
        this.name = name;
        // The array is kept as given, not copied, so later changes to it alter equals and
        // hashCode.
        this.types = types;
    }

    public String getName() {
        return name;
    }

    public DomainType[] getTypes() {
        return types;
    }

    public DomainType getType(int index) {
        return types[index];
    }

    /**
     * Two signatures are equal if both the names and the domain types are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RelationSignature) {
            RelationSignature sign = (RelationSignature) obj;
            // Types compare element by element with DomainType.equals, so only names and order
            // matter.
            return this.name.equals(sign.name) && Arrays.equals(this.types, sign.types);
        } else return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same name and types that equals compares, so equal signatures hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (types != null ? Arrays.hashCode(types) : 0);
        return result;
    }
}
