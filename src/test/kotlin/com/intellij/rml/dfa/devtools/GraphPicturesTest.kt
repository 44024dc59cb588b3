/*
 * Checks the pictures the dev tools produce: the SVG call graph from DFACallGraphGenerator, and
 * the DOT text of CFGBuilder for a translated function. Both tests include quotes in names to
 * check escaping.
 */
package com.intellij.rml.dfa.devtools

import com.intellij.rml.dfa.api.ir.ToyTranslator
import com.intellij.rml.dfa.api.ir.exampleFunction
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.Location
import com.intellij.rml.dfa.devtools.picasso.dot.DotCLI
import com.intellij.rml.dfa.devtools.picasso.graph.CFGBuilder
import com.intellij.rml.dfa.utils.graph.buildGraph
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GraphPicturesTest {
  /**
   * Counts overlapping occurrences by sliding a window the length of part; for example, "aaa"
   * contains "aa" twice.
   */
  private fun count(text: String, part: String) = text.windowed(part.length).count { it == part }

  @Test
  fun `the call graph of two functions in two files shows each file with its function and the call`() {
    fun function(name: String, file: String) = Attribute(name, Location("/src/$file", 0, name.length, 1, 1, null), name)
    val calls = buildGraph { addEdge(function("main", "a.kt"), function("helper", "b\"c\".kt")) }

    val svg = DFACallGraphGenerator(true, calls).apply { addCalls() }.generateFile().decodeToString()

    assertTrue(svg.contains("<svg"))
    // The quotes in the file name appear as &quot; in the SVG text.
    listOf("a.kt", "b&quot;c&quot;.kt", "main", "helper").forEach { assertTrue(svg.contains(">$it</text>"), it) }
    // One cluster per source file, each holding its function.
    assertEquals(2, count(svg, "class=\"cluster\""))
    assertEquals(1, count(svg, "class=\"edge\""))
  }

  @Test
  fun `the CFG picture of a translated function has a box per statement and labelled branches`() {
    val tuples = ToyTranslator().translate(Attribute("f"), exampleFunction()).groupBy { it.relation }
    val builder = CFGBuilder(listOf(InputRelations.assignmentFromConstant))
    // The map attaches the text "x = 1" to statement 2, and the quoted function name checks
    // escaping in the rendered SVG below.
    builder.addBasicInfo("operator\"\"_km", { tuples[it] }, mapOf(2 to listOf("x = 1")))
    val dot = builder.build().toDot()

    // Picks the node lines, indented by two tabs with a box shape, and keeps each label.
    val labels = Regex("""^\t\t\d+\[label="(.*?)", shape="box"];$""", RegexOption.MULTILINE).findAll(dot).map { it.groupValues[1] }.toList()
    // Labels start with the statement number, so the boxes are exactly statements 1 to 15 in
    // order.
    assertEquals((1..15).map { "$it" }, labels.map { it.substringBefore("\\n") })
    assertEquals("1\\nENTER NODE", labels.first())
    // A statement's label holds its number, the attached source text and its tuples from the
    // relations passed to CFGBuilder.
    assertEquals("2\\nx = 1\\nAssignmentFromConstant(2, x, 1)", labels[1])
    assertEquals("15\\nEXIT NODE", labels.last())
    // 16 edges, one per jump tuple of the same function in IrCFGToRMLTranslatorTest.
    assertEquals(16, count(dot, " -> "))
    // Two conditional statements, each with one true edge and one false edge.
    assertEquals(2, count(dot, "label=\"true\""))
    assertEquals(2, count(dot, "label=\"false\""))
    assertTrue(DotCLI.run(dot, "svg").decodeToString().contains(">operator&quot;&quot;_km</text>"))
  }
}
