/*
 * Creates the relations that IRelation operations combine and exposes the BddManager underneath
 * them. Its factories build empty relations, single tuples, comparisons between two domains or
 * against a constant bound, regular-expression sets and binary expansions. It can also wrap
 * existing relations as repository or incremental relations.
 */
package com.intellij.rml.dfa.relations;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.bdd.BddManager;
import com.intellij.rml.dfa.domains.Domain;
import com.intellij.rml.dfa.domains.DomainType;

import java.util.List;

public interface IRelationsManager {

    BddManager getBDDManager();

    long getNumOfBDDNodes(List<IRelation> relations);

    IRelation makeRepositoryRelation(IRelation relation, String name);

    IRelation makeSubIncrementalRelation(IRelation base, IRelation add, IRelation sub, Cancellation cancellation);

    IRelation makeEmptyRelation(Domain[] domains);

    IRelation makeEmptyRelation(DomainType[] types);

    IRelation makeEmptyRelation(Domain[] domains, boolean isFull);

    IRelation makeSingleTuple(Domain domain, int value);

    IRelation makeSingleTuple(Domain[] domains, int[] values);

    IRelation makeSingleTuple(DomainType type, int value);

    IRelation makeBinaryExpansion(Domain from, Domain to, Cancellation cancellation);

    IRelation makeRegExprSet(Domain domain, String regExpr, Cancellation cancellation);

    IRelation makeEqual(Domain left, Domain right, Cancellation cancellation);

    /**
     * Only makeLess has an overload that compares one domain with a constant bound; the two-domain
     * forms take orEq as a flag.
     */
    IRelation makeLess(Domain left, Domain right, boolean orEq, Cancellation cancellation);

    IRelation makeGreater(Domain left, Domain right, boolean orEq, Cancellation cancellation);

    IRelation makeLess(Domain domain, int bound, boolean orEq, Cancellation cancellation);
}
