package com.intellij.rml.dfa.domains;

import com.intellij.rml.dfa.summaries.DFAInternalException;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.Messages;
import com.intellij.rml.dfa.ui.console.Console;

import java.util.Objects;

/**
 * A domain (bit block) type.
 */
public class DomainType {

    /**
     * Name of the domain (bit block) type.
     */
    private final String name;

    /**
     * Index of the domain (bit block) type
     */
    private final int index;

    private final boolean isInteger;
    private final boolean isContext;

    /**
     * Necessary bit length of the domain (bit block) type.
     * (The actual length of the concrete domain may be bigger)
     */
    private final int fixedBitLength;

    /** All actually allocated domains of the given domain (bit block) type. */
    private Domain[] allocatedDomains;

    /** Auxiliary last domain of the domain (bit block) type. */
    private Domain specialLastDomain;

    /**
     * Controls how variables of this domain type are looked up.
     */
    private final LookupMode lookupMode;

    /** An enumeration representing possible types of variable look up strategy */
    public enum LookupMode {
        /** Look up the variables from the domain type locally */
        LOCAL,
        /** Look up the variables from the domain type in a global env */
        GLOBAL,

        /** Look up the variables from the domain type locally and in a global env */
        LOCAL_AND_GLOBAL,
    }

    /** The maximum number of domains allocated for a domain type. Always 8. */
    private static final int MAX_NUM_OF_DOMAINS = 8;
    /**
     * The necessary number of bits in the domain (bit block).
     * The actual number of bits allocated for the concrete domain may be bigger.
     */
    public static final int MAX_DOMAIN_LENGTH = 30;

    /**
     * Domains are not allocated here; getDomain, getSpecialLastDomain and getDomainsCount need
     * installDomains to run first.
     */
    public DomainType(String name, int index, boolean isInteger, boolean isContext, int fixedBitLength, LookupMode lookupMode) {
        this.name = name;
        this.index = index;
        this.isInteger = isInteger;
        this.isContext = isContext;
        this.fixedBitLength = fixedBitLength;
        this.lookupMode = lookupMode;
    }

    /**
     * Lookup is global or local, never both.
     */
    public DomainType(String name, int index, boolean isInteger, boolean isContext, int fixedBitLength, boolean isGlobal) {
        this(name, index, isInteger, isContext, fixedBitLength, isGlobal ? LookupMode.GLOBAL : LookupMode.LOCAL);
    }

    public int getIndex() {
        return index;
    }

    public LookupMode getLookupMode() {
        return lookupMode;
    }

    public boolean isContextType() {
        return isContext;
    }

    public boolean isIntegerType() {
        return isInteger;
    }

    public int getFixedBitLength() {
        return fixedBitLength;
    }

    public String getName() {
        return name;
    }

    /** Two domain types are equal if their names are equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DomainType that = (DomainType) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public Domain getDomain(int index) {
        // Indexes 8 and above raise DFAInternalException; a negative index fails on the array
        // access instead.
        if (index >= MAX_NUM_OF_DOMAINS) {
            throw new DFAInternalException(Messages.getString(DomainType.class.getName() + "-0"));
        }
        return allocatedDomains[index];
    }

    public Domain getSpecialLastDomain() {
        return specialLastDomain;
    }

    public int getDomainsCount() {
        return allocatedDomains.length;
    }

    /**
     * Install necessary number ({@link DomainType#MAX_NUM_OF_DOMAINS}) of domains for a given domain type.
     * The domains are installed sequentially.
     *
     * @param typeOrder       is the order of currently installed domain type
     * @param allTypesAmount is the total number of domain types (bit block types)
     */
    public void installDomains(int typeOrder, int allTypesAmount) {
        allocatedDomains = new Domain[MAX_NUM_OF_DOMAINS];

        // the domains of all types are laid out one after another;
        // each bit block is allocated its fixed number of bits (30 bits)

        for (int i = 0; i < MAX_NUM_OF_DOMAINS; i++) {
            // Each type owns a block of 8 * 30 = 240 bits. For typeOrder 1 and i 2, the first bit
            // is (8 + 2) * 30 = 300.
            int firstBit = (typeOrder * MAX_NUM_OF_DOMAINS + i) * MAX_DOMAIN_LENGTH;
            allocatedDomains[i] = new Domain(this, firstBit);
        }

        // Special last domains come after the regular domains of all types. With 3 types and
        // typeOrder 1, this gives (24 + 1) * 30 = 750, past the 720 regular bits. This holds only
        // while typeOrder < allTypesAmount.
        int firstBit = (allTypesAmount * MAX_NUM_OF_DOMAINS + typeOrder) * MAX_DOMAIN_LENGTH;
        specialLastDomain = new Domain(this, firstBit);
    }

    /** Aux method for statistics. */
    public static void printDomainInfo(Console console, SymbolTable symbolTable) {
        // Prints each type's bit length and attribute count from the symbol table.
        DomainType[] domainTypes = symbolTable.getAvailableDomainTypes();
        console.println(Messages.getString(DomainType.class.getName() + "-2"));
        for (DomainType domainType : domainTypes) {
            console.println(domainType.getName() +
                    Messages.getString(DomainType.class.getName() + "-3") +
                    symbolTable.getAttributesInfo(domainType).getBitLength() +
                    Messages.getString(DomainType.class.getName() + "-4") +
                    symbolTable.getAttributesInfo(domainType).getNumOfAttributes());
        }
    }

    /**
     * This method returns bdd domains for relation from types.
     *
     * @param domainTypes a list of domain types (domain types may be repeated)
     * @return a list of bdd domains allocated for each domain type
     */
    public static Domain[] getCorrespondingDomains(DomainType[] domainTypes) {
        // The k-th occurrence of a type gets that type's k-th domain, so [A, B, A] maps to A0, B0,
        // A1. Types are matched by identity, not equals, and more than 8 occurrences of one type
        // throws.
        Domain[] domains = new Domain[domainTypes.length];

        for (int i = 0; i < domainTypes.length; i++) {
            int index = 0;
            for (int j = 0; j < i; j++) {
                if (domainTypes[j] == domainTypes[i]) {
                    index++;
                }
            }
            domains[i] = domainTypes[i].getDomain(index);
        }

        return domains;
    }

}
