package com.intellij.rml.dfa.scripts.rml.profiler

import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.bdd.BddManager
import com.intellij.rml.dfa.domains.DomainTypeManager
import com.intellij.rml.dfa.relations.plain.PlainRelationsManager
import com.intellij.rml.dfa.scripts.rml.profiler.tree.IProfileNode
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfileData
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfilerNodeMetadata.FUNCTION_SET
import com.intellij.rml.dfa.scripts.rml.profiler.tree.joinNodesWithMeta
import com.intellij.rml.dfa.scripts.rml.profiler.tree.transform
import com.intellij.rml.dfa.symtable.SymbolTable
import com.intellij.rml.dfa.utils.MetaInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.Executors

class GlobalProfileManagerImplTest {
  private val types = DomainTypeManager(listOf("V"), emptySet(), null, emptyMap(), emptySet(), emptySet())

  /** One function the way DFAEvaluator and the provider's tasks profile it, on its own BDD manager. */
  private fun analyzeFunction(profiler: GlobalProfileManager) {
    val v = types.getDomainType("V")
    val symbols = SymbolTable(types).apply { init(null) }
    val bdd = BddManager()
    val relations = PlainRelationsManager(bdd, symbols)
    profiler.withTimeAndBddOpsProfiling("RML analysis", bdd) {
      profiler.withTimeAndBddOpsProfiling("Building domains", bdd, listOf(MetaInfo("Domain info", listOf("V" to "4"))), emptyList()) {
        (0..3).forEach { symbols.addAttribute(Attribute("a$it"), v, false) }
        symbols.sortAttributes()
        relations.makeSingleTuple(v, 1).unite(relations.makeSingleTuple(v, 2), Cancellation {})
      }
      repeat(2) { profiler.withTimeProfiling("Running script") { Thread.sleep(2) } }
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
      val (domains, script) = function.children
      assertEquals(listOf("Building domains", "Running script"), function.children.map { it.name })
      assertEquals(listOf(1, 1, 2), listOf(function, domains, script).map { it.profileData.invocations })
      assertTrue(domains.profileData.bddOpsCnt!! > 0 && function.profileData.bddOpsCnt!! >= domains.profileData.bddOpsCnt!!)
      assertNull(script.profileData.bddOpsCnt)
      assertTrue(function.profileData.time!! >= domains.profileData.time!! + script.profileData.time!!)
      assertEquals(listOf("Domain info"), domains.profileData.additionalData.map { it.name })
    }

    val joined = root.joinNodesWithMeta(FUNCTION_SET)
    val aggregate = joined.children.single()
    assertEquals(2, aggregate.profileData.invocations)
    assertEquals(root.children.sumOf { it.profileData.bddOpsCnt!! }, aggregate.profileData.bddOpsCnt)
    assertEquals(root.children.sumOf { it.profileData.time!! }, aggregate.profileData.time)
    val (domains, script) = aggregate.children
    assertEquals(4, script.profileData.invocations)
    assertEquals(2, domains.profileData.additionalData.size)
    assertEquals(2, root.children.size, "the joined tree is a copy")
    assertEquals(2, root.children[0].children[1].profileData.invocations)

    // The panel's fold: a function node is measured against itself, its steps against it.
    val visited = mutableListOf<String>()
    val count = joined.transform { data: ProfileData, parentData: ProfileData?, functionData: ProfileData?, children: List<Int> ->
      when (data) {
        joined.profileData -> { assertNull(parentData); assertNull(functionData) }
        aggregate.profileData -> { assertSame(joined.profileData, parentData); assertSame(data, functionData) }
        else -> { assertSame(aggregate.profileData, parentData); assertSame(aggregate.profileData, functionData) }
      }
      visited += data.description
      1 + children.sum()
    }
    assertEquals(4, count)
    assertEquals(listOf("Building domains", "Running script", "RML analysis", "Profiling session"), visited)
  }
}
