/*
 * A top-level analysis that merges itself and its subroutines into one RmlProgram. Options and
 * each kind of declaration are concatenated with the subroutines first and this analysis last, and
 * this analysis's program becomes the statement block.
 */
package com.intellij.rml.dfa.scripts.rml.dsl

import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlProgram
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlStatementBlock

abstract class DfaAnalysisSpecification(
  subroutines: List<DfaRoutineSpecification> = emptyList()
) : DfaRoutineSpecification(subroutines) {

  abstract val program: RmlStatementBlock

  /**
   * The extensions whose baseAnalysis is this analysis; the analysis description hands them in.
   */
  var extensions: List<DfaAnalysisExtension> = emptyList()

  open fun buildRmlProgram(): RmlProgram {
    val routines = subroutines + this
    // This maps each relation declared by a subroutine to that subroutine's name. Relations of
    // this analysis are left out, and if two subroutines share a relation name, the later one
    // wins.
    val relationSubgroups = buildMap {
      subroutines.forEach {
        it.input.forEach { decl -> put(decl.relationName, it.name) }
        it.output.forEach { decl -> put(decl.relationName, it.name) }
        it.temp.forEach { decl -> put(decl.relationName, it.name) }
        it.summary.forEach { decl -> put(decl.relationName, it.name) }
      }
    }

    return RmlProgram(
      options = routines.flatMap { it.optionBuilder.options },
      inputDeclarations = routines.flatMap { it.input },
      outputDeclarations = routines.flatMap { it.output },
      summaryDeclarations = routines.flatMap { it.summary },
      tempDeclarations = routines.flatMap { it.temp },
      relationSubgroups = relationSubgroups,
      statementBlock = program
    )
  }
}
