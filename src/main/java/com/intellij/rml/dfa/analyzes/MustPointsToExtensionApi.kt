package com.intellij.rml.dfa.analyzes

import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlBooleanVar
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlStatementBlock

/**
 * What an extension of MustPointsToAnalysis hands in: its relations, sorted as the analysis
 * declares them, and the blocks the analysis runs at fixed points of its program. init runs before
 * the main loop, updatePointsTo inside it (the loop goes on while any of loopRelations changes),
 * intermediate after it and finish last; handleUnknownsFalse runs before the first round of the
 * loop and handleUnknownsTrue before the second, in which unknown values are taken into account.
 * summary relations are per function (their first column is the function), globalSummary ones are
 * shared by all functions, and forSecondPass ones are what the first pass leaves to the second.
 */
abstract class MustPointsToExtensionApi {
  abstract val input: List<RmlRelationDeclaration>
  abstract val output: List<RmlRelationDeclaration>
  open val temp: List<RmlRelationDeclaration> = emptyList()
  open val summary: List<RmlRelationDeclaration> = emptyList()
  open val globalSummary: List<RmlRelationDeclaration> = emptyList()
  open val forSecondPass: List<RmlRelationDeclaration> = emptyList()
  open val loopRelations: List<RmlRelationDeclaration> = emptyList()

  open val init = RmlStatementBlock(emptyList())
  open val handleUnknownsTrue = RmlStatementBlock(emptyList())
  open val handleUnknownsFalse = RmlStatementBlock(emptyList())
  open val updatePointsTo = RmlStatementBlock(emptyList())
  open val intermediate = RmlStatementBlock(emptyList())
  open val finish = RmlStatementBlock(emptyList())

  /**
   * The flags and the values the analysis gives them before anything else runs.
   */
  val flags = linkedMapOf<String, Boolean>()

  /**
   * A control variable of this extension; asking again for the same name gives the same variable.
   */
  fun flag(name: String, default: Boolean): RmlBooleanVar {
    flags.putIfAbsent(name, default)
    return RmlBooleanVar(name)
  }
}
