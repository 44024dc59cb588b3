package com.intellij.rml.dfa.scripts.rml.dsl

import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlProgram
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlStatementBlock

abstract class DfaAnalysisSpecification(
  subroutines: List<DfaRoutineSpecification> = emptyList()
) : DfaRoutineSpecification(subroutines) {

  abstract val program: RmlStatementBlock

  open fun buildRmlProgram(): RmlProgram {
    // This routine goes last, so its declarations follow the subroutines' in every list.
    val routines = subroutines + this
    // Only subroutine relations are mapped to a subgroup. For a repeated relation name, the later
    // put wins.
    val relationSubgroups = buildMap {
      subroutines.forEach {
        it.input.forEach { decl -> put(decl.relationName, it.name) }
        it.output.forEach { decl -> put(decl.relationName, it.name) }
        it.temp.forEach { decl -> put(decl.relationName, it.name) }
        it.summary.forEach { decl -> put(decl.relationName, it.name) }
      }
    }

    return RmlProgram(
      controlVariables = routines.flatMap { it.optionBuilder.options },
      input = routines.flatMap { it.input },
      output = routines.flatMap { it.output },
      summary = routines.flatMap { it.summary },
      temp = routines.flatMap { it.temp },
      relationSubgroups = relationSubgroups,
      body = program
    )
  }
}
