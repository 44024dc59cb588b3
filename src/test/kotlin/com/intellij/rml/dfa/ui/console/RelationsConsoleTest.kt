/*
 * Builds a two-column (V, S) relation of three tuples with a plain relations manager and a symbol
 * table. It prints the relation through RelationsConsole into two kinds of console and reads the
 * rows back from below the "---" line. This checks the tuple order, the chosen and reordered
 * fields, raw keys against display names, and the row limit.
 */
package com.intellij.rml.dfa.ui.console

import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.AttributeConsole
import com.intellij.rml.dfa.atttributes.DFARelationInfo
import com.intellij.rml.dfa.bdd.BddManager
import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.relations.plain.PlainRelationsManager
import com.intellij.rml.dfa.symtable.SymbolTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RelationsConsoleTest {
  private val types = DomainTypeManager(listOf("V", "S"), emptySet(), null, emptyMap(), emptySet(), emptySet())
  private val v = types.getDomainType("V")
  private val s = types.getDomainType("S")

  private fun flowRelation(): DFARelationInfo {
    val symbols = SymbolTable(types).apply { init(null) }
    // Variables get display names such as var_x, which non-raw printing shows. Statements have
    // none.
    listOf("x", "y", "z").forEach { symbols.addAttribute(Attribute(it, null, "var_$it"), v, false) }
    listOf("s1", "s2").forEach { symbols.addAttribute(Attribute(it), s, false) }
    // Attribute ints are looked up only after sorting.
    symbols.sortAttributes()
    var relation = PlainRelationsManager(BddManager(), symbols).makeEmptyRelation(arrayOf(v, s))
    for ((variable, statement) in listOf("z" to "s1", "x" to "s2", "y" to "s1")) {
      // addTuple returns a new relation, hence the reassignment. Tuples are added in z, x, y
      // order, so the test compares against info.tuples rather than insertion order.
      relation = relation.addTuple(intArrayOf(symbols.getAttributeInt(v, variable), symbols.getAttributeInt(s, statement)))
    }
    return DFARelationInfo(relation, "Flow", null, symbols, 100)
  }

  /** The rows as the IDE reads them back: the n-th line after the first "---" is tuple n. */
  private fun rowsAfterSeparator(content: String): List<List<String>> {
    val lines = content.lines()
    val separatorLine = content.substring(0, content.indexOf("---")).count { it == '\n' }
    return lines.drop(separatorLine + 1).takeWhile { it.isNotEmpty() }.map { it.trim().split(Regex(" +")) }
  }

  @Test
  fun `a printed relation shows a header, then after the --- line one tuple per line in tuple order`() {
    val info = flowRelation()
    val console = AttributeConsole()
    // At most 100 rows, fields 0 then 1, with display names rather than raw keys.
    RelationsConsole(console).print(info, 100, intArrayOf(0, 1), types, false)

    val content = console.content
    val header = content.substringBefore("---")
    assertTrue("Flow" in header && "V" in header && "S" in header, header)
    assertEquals(3, info.tuples.size)
    assertEquals(info.tuples.map { tuple -> tuple.attributes.map { it.toString() } }, rowsAfterSeparator(content))
    assertTrue(rowsAfterSeparator(content).all { it[0].startsWith("var_") })
  }

  @Test
  fun `raw values print keys, selected fields keep their order, and numTuples limits the rows`() {
    val info = flowRelation()
    val console = StringConsole()
    // Only 2 rows are printed, with columns swapped and raw keys in place of display names.
    RelationsConsole(console).print(info, 2, intArrayOf(1, 0), types, true)

    assertEquals(info.tuples.take(2).map { listOf(it.attributes[1].key, it.attributes[0].key) },
                 rowsAfterSeparator(console.content))
  }
}
