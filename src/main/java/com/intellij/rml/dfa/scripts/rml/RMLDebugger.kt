/*
 * Traces a derived dataflow tuple back to the RML assignment that produced it and the input tuples
 * that explain it. reverseDebugStep finds the script that produces the tuple's relation. It then
 * re-runs that relation's not-yet-processed assignments, narrowed to this one tuple, and the first
 * one with a non-empty result becomes a DebugStep. reverseDebug repeats this while the explanation
 * is only a trivial Incoming/Outgoing copy of the same tuple, collapsing such chains. Each step
 * carries the processed set grown by its (tuple, assignment) pair, so later searches skip pairs
 * already explained.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.RMLInstancesProvider
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.relations.RelationSignature
import com.intellij.rml.dfa.scripts.Script
import com.intellij.rml.dfa.scripts.rml.ast.RelExprBinary
import com.intellij.rml.dfa.scripts.rml.ast.RelExprVar
import com.intellij.rml.dfa.scripts.rml.ast.StmtRelAssign
import com.intellij.rml.dfa.scripts.rml.ast.StmtVisitor
import com.intellij.util.containers.MultiMap

/**
 * Finds a positive tuple input whose relation matches the output's once an "Incoming" or
 * "Outgoing" prefix or suffix is stripped, so "IncomingX" and "OutgoingX" both give "X". The match
 * must also carry the same attribute values, except at positions typed "Statement" in both
 * signatures, which may differ.
 */
fun DebugStep.getTrivialInput(tuple: DFATuple, signature: RelationSignature): DebugStepTupleInput? {
  val prefixes = listOf("Incoming", "Outgoing")
  val outputName = findSuffix(prefixes, tuple.relation) ?: return null

  val input = inputs.firstOrNull {
    it is DebugStepTupleInput && !it.isNegation &&
      findSuffix(prefixes, it.tuple.relation) == outputName
  } as? DebugStepTupleInput ?: return null

  // A different attribute count means the input is not a plain copy of the output tuple.
  if (tuple.attributes.size != input.tuple.attributes.size) return null

  for (i in tuple.attributes.indices) {
    val bothStmtInSignature = signature.types[i].name == "Statement" && input.signature!!.types[i].name == "Statement"
    if (!bothStmtInSignature && tuple.attributes[i] != input.tuple.attributes[i]) {
      return null
    }
  }

  return input
}

fun reverseDebug(
  tuple: DFATuple,
  signature: RelationSignature?,
  processed: Set<Pair<DFATuple, StmtRelAssign>>,
  providers: MultiMap<Attribute, RMLInstancesProvider>,
  variablesManagers: MultiMap<Script, RuntimeVariablesManager>
): DebugStep? {
  var step = reverseDebugStep(tuple, processed, providers, variablesManagers)
  // With no signature, the first step is returned unchanged, because attribute types are needed to
  // judge triviality.
  var trivialInput: DebugStepTupleInput? = step?.getTrivialInput(tuple, signature ?: return step)
  var prevStep: DebugStep? = null
  var prevTrivialInput: DebugStepInput? = null
  var iterationsCnt = 0
  // Follow the chain of trivial propagations back to the first non-trivial step
  while (trivialInput != null) {
    prevStep = step
    // Passes the previous step's processed set, so pairs already visited along the chain are
    // skipped.
    step = reverseDebugStep(trivialInput.tuple, step!!.processed, providers, variablesManagers)
    prevTrivialInput = trivialInput
    trivialInput = step?.getTrivialInput(trivialInput.tuple, trivialInput.signature!!)
    iterationsCnt++
  }

  // After two or more hops, the result is a summary step whose single input is the tuple at which
  // the trivial chain stopped. One hop returns that hop's step directly, and zero hops returns the
  // original step.
  return if (iterationsCnt > 1) DebugStep("Trivial propagation", prevStep!!.processed, listOf(prevTrivialInput!!)) else step
}

fun reverseDebugStep(
  tuple: DFATuple,
  processed: Set<Pair<DFATuple, StmtRelAssign>>,
  providers: MultiMap<Attribute, RMLInstancesProvider>,
  variablesManagers: MultiMap<Script, RuntimeVariablesManager>
): DebugStep? {
  var function = tuple.function
  var functionWasChanged = false
  var providersForFunction = providers[function!!].toList()
  val producer = providersForFunction.firstNotNullOfOrNull {
    it.factory.hypotheticRepository.getRelationProducer(tuple.relation)
  } ?: return null

  if (producer is RMLScriptDSL) {
    // For summary relations whose first column is typed "Method", the first attribute names the
    // function, so providers are looked up for it instead.
    if (producer.staticManager.summaryRelations.firstOrNull { it.name == tuple.relation }?.types?.get(0)?.name == "Method") {
      val f = tuple.attributes.first()
      functionWasChanged = function != f
      function = f
      providersForFunction = providers[function].toList()
    }

    // Parent input providers are included so that a variables manager can be matched through their
    // repositories too.
    providersForFunction += providersForFunction.flatMap { it.parentInputProviders }

    val variablesManager = variablesManagers[producer].firstOrNull { vm -> providersForFunction.any { it.relationsRepository == vm.relationsRepository } }
      ?: return null

    val provider = providersForFunction.first { it.relationsRepository == variablesManager.relationsRepository }

    val assigns = mutableListOf<StmtRelAssign>()
    val assignCollector = object : StmtVisitor() {
      override fun visitRelAssignStart(stmt: StmtRelAssign): Boolean {
        if (!processed.contains(tuple to stmt) && stmt.relName == tuple.relation) {
          assigns.add(stmt)
        }
        return true
      }
    }
    producer.statement.accept(assignCollector)

    // Later assignments are tried first, and the first one that yields a non-empty result wins.
    for (assign in assigns.reversed()) {
      for (d in assign.domainNames) {
        variablesManager.storeDomain(d, producer.domainsPool.getDomain(assign, d))
      }
      val debugger = RMLReverseDebugger(function, functionWasChanged, provider, producer.domainsPool, variablesManager, )
      var expr = assign.expr
      // Drop the self-reference in "rel = rel op ..." so only the new contribution is debugged
      if (expr is RelExprBinary && expr.opCode == RelExprBinary.OR && expr.left is RelExprVar && (expr.left as RelExprVar).relName == tuple.relation) {
        expr = expr.right
      }
      val domains = assign.domainNames.map { producer.domainsPool.getDomain(assign, it) }
      // Builds a one-tuple relation from the attributes, mapping the wildcard "*" to 0 and other
      // keys through the symbol table for each domain's type.
      val relation = provider.relationsManager.makeSingleTuple(domains.toTypedArray(),
                                                               tuple.attributes.mapIndexed { i, a ->
                                                                 if (a.key == "*") 0
                                                                 else provider.symbolTable.getAttributeInt(domains[i].type, a.key)
                                                               }.toIntArray())
      debugger.filter = relation
      try {
        val result = debugger.interpret(expr!!)
        if (!result.isEmpty()) {
          // A second pass as a visitor fills debugger.inputs, which the filtered interpretation
          // alone does not provide.
          expr.accept(debugger)
          // An input that revisits an already processed tuple of another relation is reported as
          // recursion instead of being listed.
          val isRecursion = debugger.inputs.any { it is DebugStepTupleInput && processed.map { it1 -> it1.first }.contains(it.tuple) && it.tuple.relation != tuple.relation }
          return DebugStep(assign.toShortString(), processed + (tuple to assign), if (isRecursion) listOf(DebugStepFailedInput("Recursion")) else debugger.inputs)
        }
      }
      finally {
        // Runs even after the early return or an exception, so domains stored for this assignment
        // never leak into the next one.
        assign.domainNames.forEach { variablesManager.removeDomain(it) }
      }
    }
  }

  return null
}

/**
 * Tries each prefix in order, first as a leading then as a trailing word, so "OutgoingFoo" and
 * "FooIncoming" both give "Foo". The result is null if no prefix matches.
 */
private fun findSuffix(prefixes: List<String>, name: String): String? {
  for (prefix in prefixes) {
    val suffix = when {
      name.startsWith(prefix) -> name.substring(prefix.length)
      name.endsWith(prefix) -> name.substring(0, name.length - prefix.length)
      else -> null
    }
    if (suffix != null) return suffix
  }

  return null
}
