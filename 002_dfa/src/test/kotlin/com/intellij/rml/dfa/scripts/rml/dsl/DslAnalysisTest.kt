package com.intellij.rml.dfa.scripts.rml.dsl

import com.intellij.rml.dfa.DFAEvaluator
import com.intellij.rml.dfa.DummyAnalysisRunner
import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.SinglePassAnalysisDescription
import com.intellij.rml.dfa.api.rml.input.DomainInfo
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra
import com.intellij.rml.dfa.api.rml.input.M
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation1
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

private val reached = RmlRelation1<S>("TestReached")

/**
 * Statements reachable from the function's start along jumps of either kind.
 */
private class Reachability : DfaAnalysisSpecification() {
  override val input by Declarations {
    +InputRelations.startStmt
    +InputRelations.unconditionalJump
    +InputRelations.conditionalJump
  }
  override val output by Declarations { +reached }
  override val temp by Declarations { }
  override val program by Program {
    incrementalize(reached) { s ->
      exist<M> { m -> InputRelations.startStmt(m, s) } +
        exist<S> { p -> reached(p) * (InputRelations.unconditionalJump(p, s) + InputRelations.conditionalJump(p, s, some, some)) }
    }
  }
}

class DslAnalysisTest {
  private fun tuple(relation: String, vararg attributes: String) = DFATuple(relation, attributes.map { Attribute(it) })

  private fun run(analyses: List<DfaAnalysisSpecification>, outputs: List<RmlRelation>, tuples: List<DFATuple>,
                  options: RMLOptions = RMLOptions()): Map<String, Set<List<String>>> {
    val description = SinglePassAnalysisDescription(DomainInfo.domainTypesDescriptor, InputRelationsExtra.relations, outputs, analyses, emptyList())
    val evaluator = DFAEvaluator(description, DummyAnalysisRunner())
    val provider = evaluator.analyzeFunction(Attribute("f"), tuples, options)
    val result = outputs.associate { r -> r.name to provider.getTuples(r.name, -1).map { t -> t.attributes.map { it.key } }.toSet() }
    evaluator.finish()
    return result
  }

  @Test
  fun `reachability over jumps reaches the fixpoint of a loop`() {
    // 0 -> 1; 1 -> 2 if c, 1 -> 3 otherwise; 2 -> 1 (the loop); 4 -> 3 is never reached
    val tuples = listOf(
      tuple("StartStmt", "f", "0"),
      tuple("UnconditionalJump", "0", "1"),
      tuple("ConditionalJump", "1", "2", "c", "1"),
      tuple("ConditionalJump", "1", "3", "c", "0"),
      tuple("UnconditionalJump", "2", "1"),
      tuple("UnconditionalJump", "4", "3"),
    )
    val result = run(listOf(Reachability()), listOf(reached), tuples)
    println("RESULT " + result)
    assertEquals(setOf("0", "1", "2", "3").map { listOf(it) }.toSet(), result["TestReached"])
  }
}
