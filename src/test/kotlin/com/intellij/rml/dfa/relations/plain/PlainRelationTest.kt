/*
 * Tests the plain BDD-backed relations over a symbol table holding five Var keys and two Node
 * keys. Relations are built from space-separated tuple strings and read back as strings. The
 * shared chain a→b→c→d is used for set operations, quantification, renaming, joins and transitive
 * closure, and one raw BDD case tests quantifying over ranges of variables.
 */
package com.intellij.rml.dfa.relations.plain

import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.bdd.BddManager
import com.intellij.rml.dfa.bdd.BddNode
import com.intellij.rml.dfa.domains.Domain
import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.relations.IRelation
import com.intellij.rml.dfa.symtable.SymbolTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlainRelationTest {
    private val none = Cancellation { }
    private val typeManager = DomainTypeManager(listOf("Var", "Node"), emptySet(), null, emptyMap(), emptySet(), emptySet())
    private val varType = typeManager.getDomainType("Var")
    private val nodeType = typeManager.getDomainType("Node")
    /**
     * All attributes are added and then sorted before any relation maps keys to integers.
     */
    private val symbolTable = SymbolTable(typeManager).apply {
        init(null)
        for (name in listOf("a", "b", "c", "d", "e")) addAttribute(Attribute(name), varType, true)
        for (name in listOf("n1", "n2")) addAttribute(Attribute(name), nodeType, true)
        sortAttributes()
    }
    private val manager = PlainRelationsManager(BddManager(), symbolTable)
    /**
     * Three columns of type Var. They let a relation rename a column, or join on one, without
     * mixing up the others.
     */
    private val v0 = varType.getDomain(0)
    private val v1 = varType.getDomain(1)
    private val v2 = varType.getDomain(2)

    /**
     * The relation is built from the empty relation by adding one tuple at a time. The i-th key of
     * each tuple is looked up in the type of the i-th domain.
     */
    private fun relation(domains: Array<Domain>, vararg tuples: String): IRelation =
        tuples.fold(manager.makeEmptyRelation(domains)) { rel, tuple ->
            rel.addTuple(tuple.split(" ").mapIndexed { i, key -> symbolTable.getAttributeInt(domains[i].type, key) }.toIntArray())
        }

    /**
     * The relation is turned back into one space-separated string per tuple, so it can be compared
     * as a set.
     */
    private fun IRelation.tuples(): Set<String> =
        getAttributes(symbolTable).map { tuple -> tuple.joinToString(" ") { it!!.key } }.toSet()

    private val edges = relation(arrayOf(v0, v1), "a b", "b c", "c d")

    @Test
    fun `unite, intersect and subtract work tuple-wise, also over domains out of bit order`() {
        val other = relation(arrayOf(v0, v1), "b c", "d e")
        assertEquals(setOf("a b", "b c", "c d", "d e"), edges.unite(other, none).tuples())
        assertEquals(setOf("b c"), edges.intersect(other, none).tuples())
        assertEquals(setOf("a b", "c d"), edges.subtract(other, none).tuples())
        // Nodes are unique and reduced, so the same set has the same root however it was built.
        assertEquals(edges, edges.unite(other, none).subtract(relation(arrayOf(v0, v1), "d e"), none))

        // A Node column followed by a Var column, which is the domains out of bit order named in
        // the test.
        val mixed = arrayOf(nodeType.getDomain(0), v0)
        val left = relation(mixed, "n2 a", "n1 c")
        assertEquals(setOf("n2 a", "n1 c", "n1 a"), left.unite(relation(mixed, "n1 a"), none).tuples())
        assertEquals(setOf("n1 c"), left.subtract(relation(mixed, "n2 a"), none).tuples())
    }

    @Test
    fun `exists drops a column, rename moves one, relprod joins on the shared one`() {
        // Dropping the target column leaves the sources a, b and c.
        assertEquals(setOf("a", "b", "c"), edges.exists(v1, none).tuples())
        assertEquals(setOf("b", "c", "d"), edges.exists(v0, none).tuples())
        // Ranges from the same first variable are quantified each on its own: 101 over variables 0..2.
        val bdd = BddManager()
        val bits = BddNode.makeSingleTuple(bdd, 0, 3, 5)
        // Quantifying the one variable at 0 removes the leading 1 of 101. That leaves 01, which is
        // value 1 over the two variables starting at 1.
        assertEquals(BddNode.makeSingleTuple(bdd, 1, 2, 1), bits.exists(bdd, 0, 1, none))
        // Quantifying all three variables of a non-empty tuple leaves true.
        assertEquals(BddNode.one, bits.exists(bdd, 0, 3, none))

        assertEquals(setOf("a b", "b c", "c d"), edges.rename(v1, v2, none).tuples())
        // The columns are swapped and then put back in v0, v1 order, so every pair reads reversed.
        assertEquals(setOf("b a", "c b", "d c"), edges.fastRename(arrayOf(v1, v0), none).reorderDomains(arrayOf(v0, v1)).tuples())

        // edges(x, y) joined with edges(y, z) on y gives the pairs two steps apart.
        val next = edges.rename(v1, v2, none).rename(v0, v1, none)
        // v1 is joined on and quantified away, leaving v0 and v2. For example, a→b and b→c give a
        // c.
        val twoSteps = edges.relprod(next, v1, none)
        assertEquals(listOf(v0, v2), twoSteps.domains.toList())
        assertEquals(setOf("a c", "b d"), twoSteps.tuples())
    }

    @Test
    fun `transitive closure of a chain reaches every later node`() {
        // A chain of four nodes has 3 + 2 + 1 = 6 reachable pairs.
        assertEquals(setOf("a b", "a c", "a d", "b c", "b d", "c d"), edges.transitiveClosure(none).tuples())
        assertEquals(6L, edges.transitiveClosure(none).numOfTuples)
    }
}
