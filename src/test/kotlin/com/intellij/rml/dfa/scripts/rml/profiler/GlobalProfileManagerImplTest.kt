/*
 * Runs two function analyses concurrently in one profiling session and inspects the tree the
 * session builds. Each analysis nests steps the way DFAEvaluator does: time plus BDD-op profiling
 * around domain building, two time-only script steps, and an RML script step. That last step
 * records costs against nodes of a small QueryNode tree. The test checks per-function subtrees,
 * the merging of repeated same-named steps and the pruning of unmeasured script nodes. It then
 * checks that joinNodesWithMeta(FUNCTION_SET) adds the functions into one aggregate copy, and the
 * order and parents that transform visits.
 */
package com.intellij.rml.dfa.scripts.rml.profiler

import com.intellij.openapi.util.Ref
import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.api.ir.cfg.buildCfg
import com.intellij.rml.dfa.examples.exampleAnalysis
import com.intellij.rml.dfa.examples.int
import com.intellij.rml.dfa.examples.translate
import com.intellij.rml.dfa.examples.v
import com.intellij.rml.dfa.scripts.rml.ast.Context
import com.intellij.rml.dfa.scripts.rml.ast.QueryNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.IProfileNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfileData
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfilerNodeMetadata.FUNCTION_SET
import com.intellij.rml.dfa.scripts.rml.profiler.tree.joinNodesWithMeta
import com.intellij.rml.dfa.scripts.rml.profiler.tree.transform
import com.intellij.rml.dfa.ui.DummyThreadCallback
import com.intellij.rml.dfa.ui.UIInstancesProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.Executors

class GlobalProfileManagerImplTest {
  /**
   * The fixed text serves as the long string, which becomes the profile node's description
   * ("loop", "if" and so on).
   */
  private class Node(private val text: String, vararg children: QueryNode) : QueryNode(Context(Ref.create(0)), *children) {
    override fun toLongString() = text
  }

  /** A script's tree; "loop" and "assign" report their cost while it runs. */
  private val loop = Node("loop")
  private val assign = Node("assign")
  /**
   * print is never measured, so it is pruned. if has no cost of its own but is kept because its
   * child loop is measured.
   */
  private val script = Node("script", Node("if", loop), Node("print"), assign)

  /** x = 1; y = 2, as the IR translator gives its facts. */
  private val tuples = translate(Attribute("f"), buildCfg {
    addAssignmentStmt(v("x"), int(1))
    addAssignmentStmt(v("y"), int(2))
  })

  /** One function the way DFAEvaluator and the provider's tasks profile it, on a provider of its own. */
  private fun analyzeFunction(profiler: GlobalProfileManager) {
    // Each call builds its own provider and BDD manager, so the two threads share only the
    // profiler.
    val provider = exampleAnalysis().createProvider(UIInstancesProvider(), DummyThreadCallback(), profiler)
    val bdd = provider.bddManager
    profiler.withTimeAndBddOpsProfiling("RML analysis", bdd) {
      // Building domains for x and y yields a "Domain info" entry in which the Variable domain has
      // 2 elements.
      provider.getDomainsBuilderTask(listOf(tuples to false)).run(Cancellation {})
      val v = provider.symbolTable.getDomainType("Variable")
      // A BDD operation outside domain building makes the function's op count exceed that of its
      // domains step.
      provider.relationsManager.makeSingleTuple(v, 0).unite(provider.relationsManager.makeSingleTuple(v, 1), Cancellation {})
      // The two same-named time-only steps merge into one node with 2 invocations and no BDD op
      // count.
      repeat(2) { profiler.withTimeProfiling("Running script") { Thread.sleep(2) } }
      profiler.withRmlScriptProfiling("Flow", bdd, script) { rml ->
        repeat(2) { rml!!.addDuration(loop, ProfilePoint(100, 0, 0), ProfilePoint(103, 5, 64)) }
        rml!!.addDuration(assign, ProfilePoint.ZERO, ProfilePoint(1, 1, 0))
      }
    }
  }

  private val IProfileNode.name get() = profileData.description

  @Test
  fun `a session keeps one subtree per function, merges repeated steps, and aggregates per function`() {
    val profiler = GlobalProfileManagerImpl()
    profiler.startProfilingSession(arrayOf(FUNCTION_SET))
    val pool = Executors.newFixedThreadPool(2)
    (1..2).map { pool.submit { analyzeFunction(profiler) } }.forEach { it.get() }
    pool.shutdown()
    val root = profiler.finishProfilingSession()!!

    assertEquals(setOf(FUNCTION_SET), root.metaInfo)
    assertTrue(root.profileData.time != null)
    assertEquals(listOf("RML analysis", "RML analysis"), root.children.map { it.name })
    for (function in root.children) {
      // The children come in the order the steps were first entered.
      val (domains, script, flow) = function.children
      assertEquals(listOf("Building domains", "Running script", "Flow"), function.children.map { it.name })
      assertEquals(listOf("if", "assign"), flow.children.map { it.name }, "unmeasured statements are left out")
      val measuredLoop = flow.children[0].children.single().profileData
      assertEquals(listOf("loop", 6L, 10L, 128L, 2), measuredLoop.run { listOf(description, time, bddOpsCnt, bddMemByte, invocations) })
      assertEquals(listOf(1, 1, 2), listOf(function, domains, script).map { it.profileData.invocations })
      assertTrue(function.profileData.bddOpsCnt!! > domains.profileData.bddOpsCnt!!)
      assertNull(script.profileData.bddOpsCnt)
      // The function's time includes its steps, since they run inside it.
      assertTrue(function.profileData.time!! >= domains.profileData.time!! + script.profileData.time!!)
      val domainInfo = domains.profileData.additionalData.single()
      assertEquals("Domain info", domainInfo.name)
      assertEquals("2", domainInfo.values.toMap()["Variable"], domainInfo.toString())
    }

    // Joining adds the two function nodes into one aggregate. Script invocations become 2 + 2 = 4,
    // loop becomes 4 invocations and 6 + 6 = 12 time, and both domain info entries are kept. root
    // itself is left unchanged.
    val joined = root.joinNodesWithMeta(FUNCTION_SET)
    val aggregate = joined.children.single()
    assertEquals(2, aggregate.profileData.invocations)
    assertEquals(root.children.sumOf { it.profileData.bddOpsCnt!! }, aggregate.profileData.bddOpsCnt)
    assertEquals(root.children.sumOf { it.profileData.time!! }, aggregate.profileData.time)
    val (domains, script, flow) = aggregate.children
    assertEquals(4, script.profileData.invocations)
    assertEquals(listOf<Any?>(4, 12L), flow.children[0].children.single().profileData.run { listOf(invocations, time) })
    assertEquals(2, domains.profileData.additionalData.size)
    assertEquals(2, root.children.size, "the joined tree is a copy")
    assertEquals(2, root.children[0].children[1].profileData.invocations)

    // The panel's fold: a function node is measured against itself, its steps against it.
    val visited = mutableListOf<String>()
    // The fold visits nodes bottom-up, so a node's children are visited before it. functionData is
    // the function-level node for every node below it, and null at the root. Returning 1 plus the
    // children's sums counts the nodes: root, aggregate, domains, script, flow, if, loop and
    // assign make 8.
    val count = joined.transform { data: ProfileData, parentData: ProfileData?, functionData: ProfileData?, children: List<Int> ->
      when (data) {
        joined.profileData -> { assertNull(parentData); assertNull(functionData) }
        aggregate.profileData -> { assertSame(joined.profileData, parentData); assertSame(data, functionData) }
        else -> assertSame(aggregate.profileData, functionData)
      }
      visited += "${parentData?.description}/${data.description}"
      1 + children.sum()
    }
    assertEquals(8, count)
    assertEquals(listOf("RML analysis/Building domains", "RML analysis/Running script", "if/loop", "Flow/if", "Flow/assign",
                        "RML analysis/Flow", "Profiling session/RML analysis", "null/Profiling session"), visited)
  }
}
