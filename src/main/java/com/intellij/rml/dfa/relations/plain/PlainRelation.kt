/*
 * Represents a relation as one BDD root plus an array of domains, where each column's domain owns
 * a run of BDD variables beginning at its firstVar, as many as the manager's bit length for it.
 * Every operation asks a BddNode method for a new root under the shared bddManager and wraps it in
 * a new PlainRelation; root and domainArray are vals, so the receiver is never reassigned.
 * Operations that take several relations check their domain arrays first and throw
 * DFAInternalException before any BDD work. Tuple methods sort the columns into ascending domain
 * order, pass per-column start, length and limit arrays to the node, and map results back to
 * column order. kill does nothing here, so the kill calls made on intermediate results free
 * nothing in this class.
 */
package com.intellij.rml.dfa.relations.plain

import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.bdd.BddNode
import com.intellij.rml.dfa.bdd.Predicate
import com.intellij.rml.dfa.domains.Domain
import com.intellij.rml.dfa.domains.DomainType
import com.intellij.rml.dfa.relations.IRelation
import com.intellij.rml.dfa.relations.IRelationsManager
import com.intellij.rml.dfa.summaries.DFAInternalException
import com.intellij.rml.dfa.symtable.SymbolTable
import com.intellij.rml.dfa.ui.Messages
import com.intellij.rml.dfa.utils.ArrayHelper
import com.intellij.rml.dfa.utils.SortedArrayHelper
import java.util.Collections
import java.util.Objects
import kotlin.jvm.JvmOverloads

/**
 * root encodes the set of tuples and domainArray names the variable block of each column; the same
 * root with a different array therefore describes different columns.
 */
class PlainRelation internal constructor(
    private val relationsManager: PlainRelationsManager,
    val root: BddNode,
    private val domainArray: Array<Domain>
) : IRelation {

    /**
     * Returns the backing array itself, so writing into it changes this relation's columns.
     */
    override fun getDomains(): Array<Domain> = domainArray

    /**
     * Read once at construction; every BddNode call below takes it as its first argument.
     */
    private val bddManager = relationsManager.bddManager


    /**
     * full = true gives the relation holding every tuple (BddNode.one); the default gives the
     * empty relation (BddNode.zero). JvmOverloads also emits a two-argument overload for Java
     * callers.
     */
    @JvmOverloads
    constructor(manager: PlainRelationsManager, domains: Array<Domain>, full: Boolean = false)
            : this(manager, if (full) BddNode.one else BddNode.zero, domains)

    /**
     * Builds an empty relation over the domains that DomainType.getCorrespondingDomains picks for
     * the given types.
     */
    constructor(manager: PlainRelationsManager, types: Array<DomainType>)
            : this(manager, DomainType.getCorrespondingDomains(types))

    override fun getDomain(index: Int): Domain {
        return domains[index]
    }

    override fun getDomainTypes(): Array<DomainType> = Array(domains.size) { domains[it].type }

    override fun getDomainType(index: Int): DomainType {
        return domains[index].type
    }

    /**
     * Shares the same root and the same domain array; no BDD nodes are copied.
     */
    override fun getClone(): IRelation {
        return PlainRelation(relationsManager, root, domains)
    }

    /**
     * Only the domain list changes and the root is reused unchanged; throws unless
     * ArrayHelper.isSuperset accepts the pair.
     */
    override fun extendDomains(newDomains: Array<Domain>): IRelation {
        if (!ArrayHelper.isSuperset(domains, newDomains)) {
            throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-0"))
        }
        return PlainRelation(relationsManager, root, newDomains)
    }

    /**
     * Each domain keeps its own variables, so permuting the array reorders the columns without
     * touching the BDD; the set of domains must stay the same.
     */
    override fun reorderDomains(newDomains: Array<Domain>): IRelation {
        if (!ArrayHelper.setEqual(domains, newDomains)) {
            throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-0"))
        }
        return PlainRelation(relationsManager, root, newDomains)
    }

    /**
     * -1 asks for all tuples. With a limit, a context-type column only scans the bits root depends
     * on: dependencies [2, 3, 5] give start firstVar + 2 and length 5 - 2 + 1 = 4, and no
     * dependencies give length -1 - 0 + 1 = 0. Other columns scan their full bitLength, and limits
     * carry numOfAttributes.
     */
    override fun getAllTuples(numOfTuples: Int): Array<IntArray> {
        // perm[i] is the index in domains of the i-th domain in ascending order; the start, length
        // and limit arrays are filled in that order.
        val perm = SortedArrayHelper.getAscendingPermutation(domains)
        val domStarts = IntArray(domains.size)
        val domLengths = IntArray(domains.size)
        val limits = IntArray(domains.size)
        for (i in domains.indices) {
            val type = domains[perm[i]].type
            val info = relationsManager.symbolTable.getAttributesInfo(type)
            if (numOfTuples != -1 && type.isContextType) {
                val dependentVars = getVarsDependencies(perm[i])
                val min = dependentVars.minOrNull() ?: 0
                val max = dependentVars.maxOrNull() ?: -1
                domStarts[i] = domains[perm[i]].firstVar + min
                domLengths[i] = max - min + 1
            } else {
                domStarts[i] = domains[perm[i]].firstVar
                domLengths[i] = info.bitLength
            }
            limits[i] = info.numOfAttributes
        }
        val result = root.getNTuples(bddManager, domStarts, domLengths, limits, numOfTuples)
        // Puts each tuple back into the relation's own column order.
        for (x in result) {
            SortedArrayHelper.applyInversePerm(x, perm)
        }
        return result
    }

    override fun getAllTuples(): Array<IntArray> {
        return getAllTuples(-1)
    }

    override fun getAttributes(numOfTuples: Int, symbolTable: SymbolTable): Array<Array<Attribute?>> {
        val tuples = getAllTuples(numOfTuples)
        val result = Array(tuples.size) { arrayOfNulls<Attribute>(domains.size) }
        for (tIndex in result.indices) {
            for (dIndex in 0 until tuples[tIndex].size) {
                // A -1 entry in a tuple becomes a null attribute; any other entry is looked up by
                // the column's type.
                result[tIndex][dIndex] = if (tuples[tIndex][dIndex] != -1) {
                    symbolTable.getAttribute(domains[dIndex].type, tuples[tIndex][dIndex])
                } else {
                    null
                }
            }
        }
        return result
    }

    override fun getAttributes(symbolTable: SymbolTable): Array<Array<Attribute?>> {
        return getAttributes(-1, symbolTable)
    }

    /**
     * Counts over the full bit length of every column, with no context-type narrowing as in
     * getAllTuples.
     */
    override fun getNumOfTuples(): Long {
        val perm = SortedArrayHelper.getAscendingPermutation(domains)
        val domStarts = IntArray(domains.size)
        val domLengths = IntArray(domains.size)
        val limits = IntArray(domains.size)
        for (i in domains.indices) {
            val type = domains[perm[i]].type
            val info = relationsManager.symbolTable.getAttributesInfo(type)
            domStarts[i] = domains[perm[i]].firstVar
            domLengths[i] = info.bitLength
            limits[i] = info.numOfAttributes
        }
        return root.getNumOfTuples(bddManager, domStarts, domLengths, limits).toLong()
    }

    override fun getNumOfBDDNodes(): Long = root.countReachableNodes(bddManager)

    /**
     * values arrive in column order, and applyPerm reorders them to ascending domain order to line
     * up with domStarts; lengths come from relationsManager.getBitLength.
     */
    override fun addTuple(values: IntArray): IRelation {
        val perm = SortedArrayHelper.getAscendingPermutation(domains)
        val domStarts = IntArray(domains.size)
        val domLengths = IntArray(domains.size)
        SortedArrayHelper.applyPerm(values, perm)
        for (i in domains.indices) {
            domStarts[i] = domains[perm[i]].firstVar
            domLengths[i] = relationsManager.getBitLength(domains[perm[i]])
        }
        return PlainRelation(relationsManager,
                             root.addTuple(bddManager, domStarts, domLengths, values),
                             domains)
    }

    override fun complement(cancellation: Cancellation): IRelation {
        return PlainRelation(relationsManager,
                             root.complement(bddManager, cancellation),
                             domains)
    }

    /**
     * Requires identical domain arrays; the result keeps them.
     */
    override fun intersect(relation: IRelation, cancellation: Cancellation): IRelation {
        if (!ArrayHelper.equals(domains, (relation as PlainRelation).domains)) {
            throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-1"))
        }
        return PlainRelation(relationsManager,
                             root.intersect(bddManager, relation.root, cancellation),
                             domains)
    }

    /**
     * Skips the domain check. The BDD conjunction acts on variables, so columns present in both
     * sides must agree and the result spans the union of both domain arrays.
     */
    override fun unsafeIntersect(relation: IRelation, cancellation: Cancellation): IRelation {
        return PlainRelation(relationsManager,
                             root.intersect(bddManager, (relation as PlainRelation).root, cancellation),
                             ArrayHelper.uniteArrays(domains, relation.domains, Domain::class.java))
    }

    /**
     * Requires identical domain arrays; the result keeps them.
     */
    override fun unite(relation: IRelation, cancellation: Cancellation): IRelation {
        if (!ArrayHelper.equals(domains, (relation as PlainRelation).domains)) {
            throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-2"))
        }
        return PlainRelation(relationsManager,
                             root.unite(bddManager, relation.root, cancellation),
                             domains)
    }

    override fun unsafeUnite(relation: IRelation, cancellation: Cancellation): IRelation {
        return PlainRelation(relationsManager,
                             root.unite(bddManager, (relation as PlainRelation).root, cancellation),
                             ArrayHelper.uniteArrays(domains, relation.domains, Domain::class.java))
    }

    /**
     * Like the unsafe variants, it does no domain check and labels the result with the union of
     * both domain arrays.
     */
    override fun subtract(relation: IRelation, cancellation: Cancellation): IRelation {
        return PlainRelation(relationsManager,
                             root.subtract(bddManager, (relation as PlainRelation).root, cancellation),
                             ArrayHelper.uniteArrays(domains, relation.domains, Domain::class.java))
    }

    /**
     * Quantifies away every bit of the column's domain and drops that column from the array.
     */
    override fun exists(index: Int, cancellation: Cancellation): IRelation {
        val domain = domains[index]
        val newDomains = ArrayHelper.deleteElement(domains, index, Domain::class.java)
        return PlainRelation(relationsManager,
                             root.exists(bddManager, domain.firstVar, relationsManager.getBitLength(domain), cancellation),
                             newDomains)
    }

    override fun exists(domain: Domain, cancellation: Cancellation): IRelation {
        val index = domains.indexOf(domain)
        if (index == -1) {
            throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-3"))
        }
        return exists(index, cancellation)
    }

    /**
     * Keeps only the column whose domain is this very instance (identity test); each other column
     * is quantified out, and each of those lookups goes through indexOf in the shrinking result.
     */
    override fun select(domain: Domain, cancellation: Cancellation): IRelation {
        var result: IRelation = this
        for (curDomain in domains) {
            if (curDomain !== domain) {
                result = result.exists(curDomain, cancellation)
            }
        }
        return result
    }

    // Moves the domain bit by bit, in an order that never overwrites bits still to be read
    private fun renameSafe(oldDomain: Domain, newDomain: Domain, cancellation: Cancellation): BddNode {
        var result = root
        val range = 0 until relationsManager.getBitLength(oldDomain)
        // Walks upward from bit 0 when the old domain sorts after the new one, downward otherwise;
        // for a 3-bit domain that is 0,1,2 or 2,1,0.
        val iterationRange = if (oldDomain > newDomain) range else range.reversed()
        for (i in iterationRange) {
            // For each bit, conjoining old_i == new_i and then quantifying old_i away moves that
            // bit's constraint onto new_i.
            val tmp = BddNode.makeEquals(bddManager, oldDomain.firstVar + i, newDomain.firstVar + i)
            result = result.intersect(bddManager, tmp, cancellation)
            result = result.exists(bddManager, oldDomain.firstVar + i, cancellation)
        }
        return result
    }

    /**
     * Types must match, and renaming a domain to itself returns a clone.
     */
    override fun rename(domainIndex: Int, newDomain: Domain, cancellation: Cancellation): IRelation {
        val oldDomain = domains[domainIndex]
        if (oldDomain.type != newDomain.type) {
            throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-4"))
        }
        if (oldDomain == newDomain) {
            return getClone()
        }
        val newDomains = domains.clone()
        newDomains[domainIndex] = newDomain
        // Computes the variable window between the two blocks. With old at 10 and new at 20, both
        // 4 bits long, the window is firstVar 14, length 24 - 14 = 10; when new lies below old,
        // the window runs from new.firstVar up to old.firstVar.
        var firstVar = oldDomain.firstVar + relationsManager.getBitLength(oldDomain)
        var length = newDomain.firstVar + relationsManager.getBitLength(newDomain) -
                     oldDomain.firstVar - relationsManager.getBitLength(oldDomain)
        if (oldDomain.firstVar > newDomain.firstVar) {
            firstVar = newDomain.firstVar
            length = oldDomain.firstVar - newDomain.firstVar
        }
        // If testVars reports root using a variable in that window, shifting the block would land
        // on those variables, so the bit-by-bit renameSafe is used.
        if (root.testVars(bddManager, firstVar, length)) return PlainRelation(relationsManager,
                                                                              renameSafe(oldDomain,
                                                                                         newDomain,
                                                                                         cancellation),
                                                                              newDomains)
        // Otherwise the whole block is shifted by the offset between the two firstVars, 10 in the
        // example above.
        return PlainRelation(relationsManager,
                             root.rename(bddManager, oldDomain.firstVar, relationsManager.getBitLength(oldDomain),
                                         newDomain.firstVar - oldDomain.firstVar, cancellation),
                             newDomains)
    }

    override fun rename(oldDomain: Domain, newDomain: Domain, cancellation: Cancellation): IRelation {
        val index = domains.indexOf(oldDomain)
        if (index == -1) {
            throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-5"))
        }
        return rename(index, newDomain, cancellation)
    }


    /**
     * Both arrays must have the same length and the same type in every position.
     */
    override fun fastRename(newDomains: Array<Domain>, cancellation: Cancellation): IRelation {
        if (domains.size != newDomains.size) {
            throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-6"))
        }
        for (i in domains.indices) {
            if (domains[i].type != newDomains[i].type) {
                throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-6"))
            }
        }
        var result = getClone()
        val safeRename = BooleanArray(domains.size)
        // Each column's target is tested against the other columns' current domains in result,
        // which already reflect earlier renames.
        for (i in domains.indices) {
            val set = HashSet<Domain>()
            safeRename[i] = false
            val newDomain = newDomains[i]
            for (j in domains.indices) {
                if (i != j) {
                    val oldDomain = result.domains[j]
                    if (oldDomain.type === newDomain.type) {
                        set.add(oldDomain)
                    }
                    if (oldDomain == newDomain) {
                        safeRename[i] = true
                    }
                }
            }
            // Swapping [A, B] to [B, A]: column 0 targets B, still held by column 1, so it moves
            // to a free temporary T; column 1 then goes straight to A, now unused; the second loop
            // moves T to B.
            if (safeRename[i]) {
                // Target is still occupied: rename to a free temporary domain first
                Collections.addAll(set, *newDomains)
                var j = 0
                while (true) {
                    // Picks the first domain of the type, counting j from 0, that is neither
                    // another column of that type nor any target.
                    val domain = newDomain.type.getDomain(j)
                    if (!set.contains(domain)) {
                        val oldResult = result
                        result = result.rename(i, domain, cancellation)
                        oldResult.kill()
                        break
                    }
                    j++
                }
            } else {
                val oldResult = result
                result = result.rename(i, newDomains[i], cancellation)
                oldResult.kill()
            }
        }
        // Second pass: the columns parked on temporaries move to their final targets.
        for (i in domains.indices) {
            if (safeRename[i]) {
                val oldResult = result
                result = result.rename(i, newDomains[i], cancellation)
                oldResult.kill()
            }
        }
        return result
    }

    /**
     * Copies root into the other manager's BDD manager. The domains are rebuilt from the column
     * types, so each column gets the corresponding domain of its type instead of the original
     * instance.
     */
    override fun migrate(manager: IRelationsManager): IRelation {
        val plainRelationsManager = manager as PlainRelationsManager
        val res = root.migrate(bddManager, plainRelationsManager.bddManager)
        return PlainRelation(plainRelationsManager, res, DomainType.getCorrespondingDomains(domainTypes))
    }

    /**
     * One node call conjoins both roots and quantifies away the left column's bits; the result
     * carries the union of both domain arrays minus that domain.
     */
    override fun relprod(relation: IRelation, indexInLeft: Int, cancellation: Cancellation): IRelation {
        val firstVar = domains[indexInLeft].firstVar
        val length = relationsManager.getBitLength(domains[indexInLeft])
        var newDomains = ArrayHelper.uniteArrays(domains, (relation as PlainRelation).domains, Domain::class.java)
        newDomains = ArrayHelper.deleteElement(newDomains, domains[indexInLeft], Domain::class.java)
        return PlainRelation(relationsManager,
                             root.relprod(bddManager, relation.root, firstVar, length, cancellation),
                             newDomains)
    }

    override fun relprod(relation: IRelation, domain: Domain, cancellation: Cancellation): IRelation {
        val index = domains.indexOf(domain)
        if (index == -1) {
            throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-7"))
        }
        return relprod(relation, index, cancellation)
    }

    /**
     * Conjoins first, then quantifies out each listed domain in turn; a domain missing from the
     * joined columns throws.
     */
    fun relprod(relation: IRelation, doms: Array<Domain>, cancellation: Cancellation): IRelation {
        var result: PlainRelation = unsafeIntersect(relation, cancellation) as PlainRelation
        for (dom in doms) {
            val index = result.domains.indexOf(dom)
            if (index == -1) {
                throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-8"))
            }
            val oldResult = result
            result = result.exists(index, cancellation) as PlainRelation
            oldResult.kill()
        }
        return result
    }

    /**
     * Keeps the tuples whose column index equals attribute and removes that column, by relprod
     * with a one-tuple relation over that domain.
     */
    override fun project(index: Int, attribute: Int, cancellation: Cancellation): IRelation {
        val deletedDomain = relationsManager.makeSingleTuple(domains[index], attribute)
        val result = relprod(deletedDomain, index, cancellation)
        deletedDomain.kill()
        return result
    }

    /**
     * Requires that no column's domain sorts after the chosen one.
     */
    override fun disjoin(index: Int, cancellation: Cancellation): List<Pair<IRelation, IRelation>> {
        for (domain in domains) {
            if (domain > domains[index]) {
                throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-12"))
            }
        }
        val firstVar = domains[index].firstVar
        val length = relationsManager.getBitLength(domains[index])
        // root.disjoin splits on the chosen domain's variables. For each piece, the rest of the
        // relation is found by relprod of root with it, and it is paired with that piece as a
        // one-column relation over the chosen domain.
        return root.disjoin(bddManager, firstVar).map { node ->
            val relation = PlainRelation(relationsManager,
                                         root.relprod(bddManager, node, firstVar, length, cancellation),
                                         ArrayHelper.deleteElement(domains, index, Domain::class.java))
            val deletedDomain = PlainRelation(relationsManager, node, arrayOf(domains[index])).getClone()
            Pair(relation, deletedDomain)
        }
    }

    override fun generateCondition(): Predicate {
        return root.generateCondition(bddManager)
    }

    /**
     * Works only on two columns of one type. For each attribute k, project(1, k) gives every x
     * with (x, k) and project(0, k) every y with (k, y); their join is every pair (x, y), which is
     * added to result. The loop runs once per attribute, with numOfAttributes iterations, checking
     * for cancellation each time.
     */
    override fun transitiveClosure(cancellation: Cancellation): IRelation {
        if (domains.size == 2 && domains[0].type == domains[1].type) {
            val n = relationsManager.symbolTable.getAttributesInfo(domains[0].type).numOfAttributes
            var result = getClone()
            for (k in 0 until n) {
                cancellation.checkCancelled()
                val proj1 = result.project(1, k, cancellation)
                val proj2 = result.project(0, k, cancellation)
                val work = proj1.unsafeIntersect(proj2, cancellation)
                val oldResult = result
                result = result.unite(work, cancellation)
                proj1.kill()
                proj2.kill()
                work.kill()
                oldResult.kill()
            }
            return result
        }
        throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-9"))
    }

    /**
     * Adds the type's specialLastDomain as an extra column, lets root.addOrder fill it using
     * startingFrom and max, then renames that column onto domain.
     */
    override fun addOrder(domain: Domain, startingFrom: Int, max: Int, cancellation: Cancellation): IRelation {
        val orderDomain = domain.type.specialLastDomain
        val newDomains = ArrayHelper.uniteArrays(domains, arrayOf(orderDomain), Domain::class.java)
        val perm = SortedArrayHelper.getAscendingPermutation(newDomains)
        val domStarts = IntArray(newDomains.size)
        val domLengths = IntArray(newDomains.size)
        val limits = IntArray(newDomains.size)
        for (i in newDomains.indices) {
            domStarts[i] = newDomains[perm[i]].firstVar
            domLengths[i] = relationsManager.getBitLength(newDomains[perm[i]])
            limits[i] = relationsManager.symbolTable.getAttributesInfo(newDomains[perm[i]].type).numOfAttributes
        }
        val ordered =
                PlainRelation(relationsManager,
                              root.addOrder(bddManager, domStarts, domLengths, startingFrom, max),
                              newDomains)
        val result = ordered.rename(orderDomain, domain, cancellation)
        ordered.kill()
        return result
    }

    /**
     * Lists the 0-based bit offsets inside the column's domain for which testVars reports a
     * dependence on that single variable.
     */
    override fun getVarsDependencies(index: Int): List<Int> {
        val result = ArrayList<Int>()
        for (i in 0 until relationsManager.getBitLength(domains[index])) {
            if (root.testVars(bddManager, domains[index].firstVar + i, 1)) {
                result.add(i)
            }
        }
        return result
    }

    /**
     * Throws if the domain arrays differ; otherwise compares the roots with ==.
     */
    override fun equals(relation: IRelation): Boolean {
        if (!ArrayHelper.equals(domains, (relation as PlainRelation).domains)) {
            throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-10"))
        }
        return root == relation.root
    }

    /**
     * Delegates to the overload above, so comparing with a PlainRelation over different domains
     * throws instead of returning false.
     */
    override fun equals(other: Any?): Boolean {
        return other is PlainRelation && equals(other)
    }

    /**
     * Combines root with the contents of the domain array, which equals also requires to match.
     */
    override fun hashCode(): Int {
        var result = Objects.hash(root)
        result = 31 * result + domains.contentHashCode()
        return result
    }

    /**
     * True when this root is a superset of the other; the domain arrays must be identical.
     */
    override fun contains(relation: IRelation, cancellation: Cancellation): Boolean {
        if (!ArrayHelper.equals(domains, (relation as PlainRelation).domains)) {
            throw DFAInternalException(Messages.getString("${PlainRelation::class.java.name}-11"))
        }
        return root.superset(bddManager, relation.root, cancellation)
    }

    /**
     * Empty exactly when the root is the zero node.
     */
    override fun isEmpty(): Boolean {
        return root == BddNode.zero
    }

    override fun kill() {}

}
