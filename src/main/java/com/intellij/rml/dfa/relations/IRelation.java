/*
 * Declares the operations on a relation: a set of integer tuples whose columns are BDD Domains,
 * each typed by a DomainType. Query methods read tuples, attributes, counts and emptiness. Algebra
 * methods (union, intersection, complement, quantification, renaming, relational product, closure)
 * return an IRelation and take a Cancellation handle. Several of them name a column either by its
 * Domain or by an integer index.
 */
package com.intellij.rml.dfa.relations;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.bdd.Predicate;
import com.intellij.rml.dfa.domains.Domain;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.symtable.SymbolTable;

import java.util.List;

import kotlin.Pair;

public interface IRelation {
    Domain[] getDomains();

    Domain getDomain(int index);

    DomainType[] getDomainTypes();

    DomainType getDomainType(int index);

    IRelation getClone();

    IRelation reorderDomains(Domain[] domains);

    IRelation extendDomains(Domain[] domains);

    int[][] getAllTuples(int limit);

    int[][] getAllTuples();

    Attribute[][] getAttributes(int limit, SymbolTable symbolTable);

    Attribute[][] getAttributes(SymbolTable symbolTable);

    /**
     * Counts are longs: a single domain spans 30 bits, so two columns alone can describe up to
     * 2^60 tuples, which is beyond int range.
     */
    long getNumOfTuples();

    long getNumOfBDDNodes();

    IRelation addTuple(int[] tuple);

    IRelation complement(Cancellation cancellation);

    IRelation intersect(IRelation other, Cancellation cancellation);

    IRelation unsafeIntersect(IRelation other, Cancellation cancellation);

    IRelation unite(IRelation other, Cancellation cancellation);

    IRelation unsafeUnite(IRelation other, Cancellation cancellation);

    IRelation subtract(IRelation other, Cancellation cancellation);

    IRelation exists(int domainIndex, Cancellation cancellation);

    IRelation exists(Domain domain, Cancellation cancellation);

    IRelation select(Domain domain, Cancellation cancellation);

    IRelation rename(int domainIndex, Domain newDomain, Cancellation cancellation);

    IRelation rename(Domain oldDomain, Domain newDomain, Cancellation cancellation);

    IRelation fastRename(Domain[] newDomains, Cancellation cancellation);

    IRelation migrate(IRelationsManager manager);

    IRelation relprod(IRelation other, Domain domain, Cancellation cancellation);

    IRelation relprod(IRelation other, int domainIndex, Cancellation cancellation);

    IRelation project(int domainIndex, int attribute, Cancellation cancellation);

    List<Pair<IRelation, IRelation>> disjoin(int domainIndex, Cancellation cancellation);

    Predicate generateCondition();

    IRelation transitiveClosure(Cancellation cancellation);

    IRelation addOrder(Domain domain, int from, int to, Cancellation cancellation);

    List<Integer> getVarsDependencies(int domainIndex);

    /**
     * This method overloads rather than overrides Object.equals. Hash-based collections and
     * Objects.equals call equals(Object), not this method, unless the implementing class links the
     * two.
     */
    boolean equals(IRelation other);

    boolean contains(IRelation other, Cancellation cancellation);

    boolean isEmpty();

    void kill();
}
