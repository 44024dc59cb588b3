/*
 * Builds relations as BDD roots over the variable ranges of domains and wraps each root in a
 * PlainRelation bound to this manager. Factories read each domain's bit width and attribute count
 * from the symbol table and encode tuples with BddNode helpers. Larger sets (equality, order,
 * regex matches, bit expansions) are built by looping over attribute ids or bit positions and
 * uniting one small BDD per step. Comparison results are then restricted to the type's comparable
 * attribute subset. Every IRelation passed in is assumed to be a PlainRelation.
 */
package com.intellij.rml.dfa.relations.plain

import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.bdd.BddManager
import com.intellij.rml.dfa.bdd.BddNode
import com.intellij.rml.dfa.domains.Domain
import com.intellij.rml.dfa.domains.DomainType
import com.intellij.rml.dfa.relations.IRelation
import com.intellij.rml.dfa.relations.IRelationsManager
import com.intellij.rml.dfa.summaries.DFAInternalException
import com.intellij.rml.dfa.symtable.SymbolTable
import com.intellij.rml.dfa.ui.Messages
import com.intellij.rml.dfa.utils.SortedArrayHelper
import java.util.regex.Pattern

class PlainRelationsManager(
        bddManager: BddManager,
        internal val symbolTable: SymbolTable
) : IRelationsManager {
    private val bddManager: BddManager = bddManager

    override fun getBDDManager(): BddManager {
        return bddManager
    }

    override fun getNumOfBDDNodes(relations: List<IRelation>): Long {
        // Each relation is cast to PlainRelation, so any other implementation throws
        // ClassCastException. Counts are summed per root, so a node reachable from two roots is
        // counted once for each.
        return relations.sumOf { (it as PlainRelation).root.countReachableNodes(bddManager).toLong() }
    }

    fun getBitLength(domain: Domain): Int {
        // Width depends only on the domain's type, so all domains of one type share a width.
        return symbolTable.getAttributesInfo(domain.type).bitLength
    }

    override fun makeRepositoryRelation(relation: IRelation, relname: String): IRelation {
        return relation
    }

    override fun makeSubIncrementalRelation(base: IRelation, add: IRelation,
                                            sub: IRelation, cancellation: Cancellation): IRelation {
        // Subtracting before uniting keeps tuples that appear in both add and sub; e.g. base
        // {1,2}, sub {2}, add {2,3} gives {1,2,3}.
        return base.subtract(sub, cancellation).unsafeUnite(add, cancellation)
    }

    override fun makeEmptyRelation(domains: Array<Domain>): IRelation {
        return createRelation(domains)
    }

    override fun makeEmptyRelation(types: Array<DomainType>): IRelation {
        return createRelation(types)
    }

    override fun makeEmptyRelation(domains: Array<Domain>, isFull: Boolean): IRelation {
        return createRelation(domains, isFull)
    }

    override fun makeSingleTuple(domain: Domain, value: Int): IRelation {
        val root = BddNode.makeSingleTuple(bddManager, domain.firstVar, getBitLength(domain), value)
        return createRelation(root, arrayOf(domain))
    }

    override fun makeSingleTuple(domains: Array<Domain>, values: IntArray): IRelation {
        // The BDD needs its domains in ascending order, so starts, widths and values are all put
        // into this permutation's order.
        val perm = SortedArrayHelper.getAscendingPermutation(domains)
        val startBits = IntArray(domains.size)
        val numOfBits = IntArray(domains.size)
        // The result isn't kept, so the reordering must happen in the caller's values array
        // itself.
        SortedArrayHelper.applyPerm(values, perm)
        for (i in domains.indices) {
            startBits[i] = domains[perm[i]].firstVar
            numOfBits[i] = getBitLength(domains[perm[i]])
        }
        // The root is built in sorted order, but the relation keeps the domains in the caller's
        // order.
        return createRelation(BddNode.makeSingleTuple(bddManager, startBits, numOfBits, values), domains)
    }

    override fun makeSingleTuple(type: DomainType, value: Int): IRelation {
        // A type-based tuple is always placed in the type's first domain.
        val domain = type.getDomain(0)
        return createRelation(BddNode.makeSingleTuple(bddManager, domain.firstVar, getBitLength(domain), value),
                arrayOf(domain))
    }

    /**
     * Yields pairs (mask, index i) where the mask's i-th variable is 1; the other mask variables
     * stay free, so one mask can pair with several indices.
     */
    override fun makeBinaryExpansion(maskDomain: Domain, bitDomain: Domain,
                                     cancellation: Cancellation): IRelation {
        var res = BddNode.zero
        // Only checked when assertions are enabled.
        assert(bitDomain.firstVar < maskDomain.firstVar) {
            "Bits domain must be before the mask domain"
        }

        val numOfBits = symbolTable.getAttributesInfo(maskDomain.type).bitLength

        for (i in 0 until numOfBits) {
            val numRelation =
                    BddNode.makeSingleTuple(bddManager, bitDomain.firstVar, getBitLength(bitDomain), i)
            val bitRelation =
                    BddNode.makeSingleTuple(bddManager, maskDomain.firstVar + i, 1, 1)

            res = res.unite(
                    bddManager,
                    numRelation.intersect(bddManager, bitRelation, cancellation),
                    cancellation
            )
        }

        return createRelation(res, arrayOf(maskDomain, bitDomain))
    }

    override fun makeRegExprSet(domain: Domain, regexpr: String, cancellation: Cancellation): IRelation {
        val domType = domain.type
        // An invalid pattern throws PatternSyntaxException before any BDD work.
        val pattern = Pattern.compile(regexpr)
        var res = BddNode.zero
        for (i in 0 until this.symbolTable.getAttributesInfo(domType).numOfAttributes) {
            // matches() requires the whole key to match, not a substring; if no key matches, the
            // relation is empty.
            if (pattern.matcher(symbolTable.getAttribute(domType, i).key).matches()) {
                res = res.unite(bddManager, BddNode.makeSingleTuple(bddManager, domain.firstVar,
                        getBitLength(domain), i), cancellation)
            }
        }

        return createRelation(res, arrayOf(domain))
    }

    /**
     * Builds the identity relation: one (i, i) tuple per attribute id, so bit patterns at or above
     * numOfAttributes are left out.
     */
    override fun makeEqual(domain1: Domain, domain2: Domain, cancellation: Cancellation): IRelation {
        if (domain1.type != domain2.type) {
            throw DFAInternalException(Messages.getString(PlainRelationsManager::class.java.name + "-0"))
        }
        var res = BddNode.zero
        val dtype = domain1.type
        // Each step intersects domain1 = i with domain2 = i and unites the result into res.
        for (i in 0 until symbolTable.getAttributesInfo(dtype).numOfAttributes) {
            res = res.unite(bddManager, BddNode.makeSingleTuple(bddManager, domain1.firstVar,
                    getBitLength(domain1), i).intersect(bddManager, BddNode.makeSingleTuple(bddManager, domain2.firstVar,
                    getBitLength(domain2), i), cancellation), cancellation)
        }

        return createRelation(res, arrayOf(domain1, domain2))
    }


    /**
     * For each comparable id i, pairs every domain1 value below i (or up to i if equ) with domain2
     * = i.
     */
    override fun makeLess(domain1: Domain, domain2: Domain, equ: Boolean, cancellation: Cancellation): IRelation {
        if (domain1.type != domain2.type) {
            throw DFAInternalException(Messages.getString(PlainRelationsManager::class.java.name + "-0"))
        }
        var res = BddNode.zero
        val dtype = domain1.type
        val subtypeId = symbolTable.getComparableAttributeSubset(dtype)

        for (i in subtypeId) {
            res = res.unite(
                    bddManager,
                    BddNode.makeLess(bddManager, domain1.firstVar, getBitLength(domain1), i, equ).intersect(
                            bddManager,
                            BddNode.makeSingleTuple(bddManager, domain2.firstVar, getBitLength(domain2), i),
                            cancellation
                    ),
                    cancellation
            )
        }
        val lessRel = createRelation(res, arrayOf(domain1, domain2))

        // BddNode.makeLess also admits ids outside the subset, so both sides are cut back; e.g.
        // subset {2,5}, equ false: i = 5 gives domain1 in 0..4, which narrows to the single pair
        // (2,5).
        return lessRel
                .unsafeIntersect(makeRelation(domain1, subtypeId), cancellation)
                .unsafeIntersect(makeRelation(domain2, subtypeId), cancellation)
    }

    override fun makeGreater(domain1: Domain, domain2: Domain, equ: Boolean, cancellation: Cancellation): IRelation {
        // The complement of "a < b" is "a >= b" and that of "a <= b" is "a > b", so flipping equ
        // makes the result match the requested strictness.
        val greater = makeLess(domain1, domain2, !equ, cancellation).complement(cancellation)
        val dtype = domain1.type
        val subtypeId = symbolTable.getComparableAttributeSubset(dtype)
        // The complement also contains pairs of non-comparable ids, so both domains are restricted
        // again.
        return greater
                .unsafeIntersect(makeRelation(domain1, subtypeId), cancellation)
                .unsafeIntersect(makeRelation(domain2, subtypeId), cancellation)
    }

    private fun makeRelation(domains: Array<Domain>, tuples: Collection<IntArray>): IRelation {
        // Tuples are added one at a time to an empty relation; an empty collection yields an empty
        // relation.
        var res: IRelation = createRelation(domains)
        for (tuple in tuples) {
            res = res.addTuple(tuple)
        }
        return res
    }

    private fun makeRelation(domain: Domain, tuples: Collection<Int>): IRelation {
        return makeRelation(arrayOf(domain), tuples.map { intArrayOf(it) })
    }

    /**
     * Unlike the two-domain form, no type check or comparable-subset restriction is applied here.
     */
    override fun makeLess(domain: Domain, value: Int, equ: Boolean, cancellation: Cancellation): IRelation {
        return createRelation(BddNode.makeLess(bddManager, domain.firstVar, getBitLength(domain), value, equ),
                arrayOf(domain))
    }

    private fun createRelation(types: Array<DomainType>): PlainRelation {
        return PlainRelation(this, types)
    }

    /**
     * Relations start empty unless full is requested.
     */
    private fun createRelation(domains: Array<Domain>, full: Boolean = false): PlainRelation {
        return PlainRelation(this, domains, full)
    }

    private fun createRelation(root: BddNode, domains: Array<Domain>): PlainRelation {
        return PlainRelation(this, root, domains)
    }
}
