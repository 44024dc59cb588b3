/*
 * Tests reverse debugging in dev mode. A recorder runs the specifications over the given tuples,
 * reverseDebug explains one tuple by the rule that made it and the inputs of that rule, and expand
 * follows one tuple input while passing along the steps already processed. DebugReachability on a
 * small jump graph checks the chain back to the start, a negated input and an attribute
 * comparison, and that tuples never produced give null. The incrementalized Facts specification
 * checks that plain propagation along jumps is reported as one collapsed step.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.api.rml.input.InputRelations
import com.intellij.rml.dfa.api.rml.input.S
import com.intellij.rml.dfa.api.rml.input.V
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.devtools.DebugReachability
import com.intellij.rml.dfa.devtools.DevModeRecorder
import com.intellij.rml.dfa.devtools.tuple
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisSpecification
import com.intellij.rml.dfa.scripts.rml.dsl.Declarations
import com.intellij.rml.dfa.scripts.rml.dsl.Program
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.scripts.rml.dsl.lang.StatementBlockBuilder
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

private val incomingFact = RmlRelation2<S, V>("IncomingFact")
private val outgoingFact = RmlRelation2<S, V>("OutgoingFact")

/**
 * A variable assigned a constant flows along the jumps: Outgoing at a statement, Incoming at its successors.
 */
private class Facts : DfaAnalysisSpecification() {
  override val input by Declarations {
    +InputRelations.unconditionalJump
    +InputRelations.assignmentFromConstant
  }
  override val output by Declarations {
    +incomingFact
    +outgoingFact
  }
  override val temp by Declarations { }
  override val program by Program {
    // Both relations are computed incrementally from the block below.
    incrementalize(listOf(incomingFact, outgoingFact), StatementBlockBuilder().apply {
      // A fact leaves s if s assigns the variable a constant, or if the fact already arrives at s.
      outgoingFact unite { s, v -> exist<C> { c -> InputRelations.assignmentFromConstant(s, v, c) } + incomingFact(s, v) }
      // A fact arrives at s if it leaves some p that jumps to s.
      incomingFact unite { s, v -> exist<S> { p -> outgoingFact(p, v) * InputRelations.unconditionalJump(p, s) } }
    }.buildStatementBlock())
  }
}

/**
 * Each tuple is asked about the way the debug panel does: a tuple of function f first, then the tuple inputs of each step.
 */
class RMLDebuggerTest {
  /**
   * The tuple is asked about with no signature and nothing processed yet. Its function attribute
   * is always "f".
   */
  private fun DevModeRecorder.debug(relation: String, vararg attributes: String): DebugStep? =
    reverseDebug(DFATuple(relation, Attribute("f"), attributes.map { Attribute(it) }), null, emptySet(), providers, managers)

  /**
   * Only tuple inputs can be expanded. Passing step.processed on carries what has already been
   * explained into the next step.
   */
  private fun DevModeRecorder.expand(step: DebugStep, input: Int): DebugStep? {
    val tupleInput = step.inputs[input] as DebugStepTupleInput
    return reverseDebug(tupleInput.tuple, tupleInput.signature, step.processed, providers, managers)
  }

  private val DebugStep.texts get() = inputs.map { it.text }

  @Test
  fun `a tuple is explained by the rule that made it and its input tuples, down to the start, and an unproduced one fails`() {
    // f starts at 0 and the jumps go 0→1→2, plus 3→2. Nothing jumps to 3, so it is never reached.
    val cfg = listOf(tuple("StartStmt", "f", "0"), tuple("UnconditionalJump", "0", "1"), tuple("UnconditionalJump", "1", "2"),
                     tuple("UnconditionalJump", "3", "2"))
    val recorder = DevModeRecorder().run(listOf(DebugReachability()), cfg)

    val step = assertNotNull(recorder.debug("DebugReached", "2"))
    // processed holds one pair, and its second element is the rule that produced the tuple.
    val rule = step.processed.single().second
    assertEquals("DebugReached", rule.relName)
    assertEquals(rule.toShortString(), step.text)
    assertEquals(listOf("DebugReached(\"1\")", "UnconditionalJump(\"1\", \"2\")"), step.texts)
    // The reached input is marked false and the jump input is marked true.
    assertEquals(listOf(false, true), step.inputs.map { (it as DebugStepTupleInput).isVisitor })
    val previous = assertNotNull(recorder.expand(step, 0))
    assertEquals(listOf("DebugReached(\"0\")", "UnconditionalJump(\"0\", \"1\")"), previous.texts)
    assertEquals(listOf("StartStmt(\"f\", \"0\")"), assertNotNull(recorder.expand(previous, 0)).texts)

    // DebugLast(s) = DebugReached(s) * !exist t. UnconditionalJump(s, t) * s > 1
    val last = assertNotNull(recorder.debug("DebugLast", "2"))
    // The inputs at 0 and 2 are checked by text. The one at 1 is the negated jump, whose type is
    // checked below.
    assertEquals(listOf("DebugReached(\"2\")", "2 > 1"), listOf(last.texts[0], last.texts[2]))
    assertEquals(listOf(DebugStepTupleInput::class, DebugStepNegationInput::class, DebugStepAttributeInput::class),
                 last.inputs.map { it::class })

    // 3 is never reached, so there is nothing to explain.
    assertNull(recorder.debug("DebugReached", "3"))
    // 1 jumps to 2, and 1 > 1 fails, so DebugLast(1) is never produced.
    assertNull(recorder.debug("DebugLast", "1"))
  }

  @Test
  fun `a chain of trivial propagation collapses into one step`() {
    // x is assigned 5 at 0, then flows through the jumps 0→1→2→3.
    val cfg = listOf(tuple("AssignmentFromConstant", "0", "x", "5"), tuple("UnconditionalJump", "0", "1"),
                     tuple("UnconditionalJump", "1", "2"), tuple("UnconditionalJump", "2", "3"))
    val recorder = DevModeRecorder().run(listOf(Facts()), cfg)

    // No assignment happens at 3, so only the incoming fact explains the outgoing one.
    val step = assertNotNull(recorder.debug("OutgoingFact", "3", "x"))
    assertEquals(listOf("IncomingFact(\"3\", \"x\")"), step.texts)
    // The hops through 1 and 2 are not shown one by one. A single step leads straight back to the
    // fact leaving 0.
    val chain = assertNotNull(recorder.expand(step, 0))
    assertEquals("Trivial propagation", chain.text)
    assertEquals(listOf("OutgoingFact(\"0\", \"x\")"), chain.texts)
    assertEquals(listOf("AssignmentFromConstant(\"0\", \"x\", \"5\")"), assertNotNull(recorder.expand(chain, 0)).texts)
  }
}
