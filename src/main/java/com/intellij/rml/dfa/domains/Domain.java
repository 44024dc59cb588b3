package com.intellij.rml.dfa.domains;

import java.io.Serializable;

/** Represents BDD domain (bit set) */
public class Domain implements Comparable<Domain>, Serializable {

    private static final long serialVersionUID = -5412885771096812270L;

    /** Type of the domain */
    private final DomainType type;

    /** Index of the first bit of the block. I.e. a block starts from "firstVar" and ends at "firstVar + type length" */
    private final int firstVar;

    /**
     * Only DomainType.installDomains in this package creates domains.
     */
    Domain(DomainType type, int firstVar) {
        this.type = type;
        this.firstVar = firstVar;
    }

    public DomainType getType() {
        return type;
    }

    public int getFirstVar() {
        return firstVar;
    }

    @Override
    public int compareTo(Domain domain) {
        // Orders domains by bit position only.
        return Integer.compare(firstVar, domain.firstVar);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Domain) {
            Domain domain = (Domain) obj;
            return this.firstVar == domain.firstVar && this.type.equals(domain.type);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes firstVar alone; this agrees with equals, which also compares the type.
        return firstVar;
    }

}
