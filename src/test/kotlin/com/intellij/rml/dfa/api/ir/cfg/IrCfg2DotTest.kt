/*
 * Renders exampleFunction's CFG as DOT text and checks it with regular expressions against the CFG
 * itself: one boxed node per graph node, keyed by getIdByNode, the entry and exit labels, one
 * terminator label per comparison, and a true and a false edge per terminator.
 */
package com.intellij.rml.dfa.api.ir.cfg

import com.intellij.rml.dfa.api.ir.exampleFunction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IrCfg2DotTest {
  @Test
  fun `the DOT graph of a CFG has a box per block and a true and a false edge per condition`() {
    val cfg = exampleFunction()
    val dot = cfg.convert2dot().build()

    // Matches tab-indented node lines and maps each id to its label; the labels hold literal \n
    // escapes, hence the doubled backslashes below.
    val labels = Regex("""^\t(\d+)\[label="(.*?)", shape="box"];$""", RegexOption.MULTILINE).findAll(dot)
      .associate { it.groupValues[1].toInt() to it.groupValues[2] }
    assertEquals(cfg.graph.nodes().map { cfg.graph.getIdByNode(it) }.toSet(), labels.keys)
    assertTrue(labels.getValue(cfg.graph.getIdByNode(cfg.cfg.startNode)).startsWith("ENTER NODE"))
    assertTrue(labels.getValue(cfg.graph.getIdByNode(cfg.cfg.exitNode)).startsWith("EXIT NODE\\nRETURN: var(z)"))
    assertEquals(
      listOf("\\nTERMINATOR: var(x) == const(1)", "\\nTERMINATOR: var(y) != const(0)"),
      labels.values.filter { "TERMINATOR" in it },
    )

    // Edge lines give from, to and attributes, and their count must equal the CFG's edge count.
    val edges = Regex("""^\t(\d+) -> (\d+)\[(.*)];$""", RegexOption.MULTILINE).findAll(dot).map { it.groupValues.drop(1) }.toList()
    assertEquals(cfg.graph.edges().size, edges.size)
    for ((block, terminator) in cfg.terminators) {
      val from = "${cfg.graph.getIdByNode(block)}"
      assertTrue(listOf(from, "${cfg.graph.getIdByNode(terminator.trueBranch)}", "label=\"true\"") in edges)
      assertTrue(listOf(from, "${cfg.graph.getIdByNode(terminator.falseBranch)}", "label=\"false\"") in edges)
    }
  }
}
