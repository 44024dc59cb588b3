/*
 * Drives translation of one top-level IR declaration into RML tuples and a resolution environment.
 * The declaration first passes through a list of transform stages chosen by options, timed under
 * the profile manager. The transformed result is then translated to global and local tuples. An
 * environment is built from the untransformed declaration plus those tuples, and all of it is
 * bundled into an RmlTranslationResult.
 */
package com.intellij.rml.dfa.impl.translator

import com.intellij.rml.dfa.api.rml.AnalysisOptions
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager
import com.intellij.rml.dfa.api.transform.BlocksMergeStage
import com.intellij.rml.dfa.api.transform.EmptyBlockAfterConditionStage
import com.intellij.rml.dfa.api.transform.EmptyBlockBeforeConditionStage
import com.intellij.rml.dfa.api.transform.EmptyBlocksFilterStage
import com.intellij.rml.dfa.api.transform.PathSensitivityStage
import com.intellij.rml.dfa.api.transform.performStages
import com.intellij.rml.dfa.api.ir.IrEnvironment
import com.intellij.rml.dfa.api.ir.IrProject
import com.intellij.rml.dfa.api.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.api.translator.IrEnvironmentBuilder
import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.RMLOptions

internal fun performTransformStages(
  decl: IrTopLevelDecl,
  profileManager: GlobalProfileManager,
  options: RMLOptions,
  cancellation: Cancellation,
): IrTopLevelDecl {
  // The consistency check and both empty-block stages are always included, and the option-gated
  // stages follow them in this list order.
  val stages = buildList {
    add(CfgConsistencyCheckStage())
    add(EmptyBlockBeforeConditionStage())
    add(EmptyBlockAfterConditionStage())
    if (options[AnalysisOptions.groupInstructionsInOneStatement]) {
      add(BlocksMergeStage())
    }
    if (options[AnalysisOptions.filterEmptyBlocks]) {
      add(EmptyBlocksFilterStage())
    }
    if (options[AnalysisOptions.contextSensitivity]) {
      // Only the path-sensitivity stage receives the cancellation token.
      add(PathSensitivityStage(cancellation))
    }
  }
  return performStages(decl, stages, profileManager, options)
}

internal fun translateInputToRml(
  topLevelDecl: IrTopLevelDecl,
  project: IrProject,
  profileManager: GlobalProfileManager,
  options: RMLOptions,
  cancellation: Cancellation,
): RmlTranslationResult {
  val transformedFunction = profileManager.withTimeProfiling("IR: Transform Stage") {
    performTransformStages(topLevelDecl, profileManager, options, cancellation)
  }

  val tuples = profileManager.withTimeProfiling("IR to RML") {
    IrToRmlTranslator(project, options).translate(transformedFunction)
  }

  // The environment is built from the original declaration, not the transformed one, while the
  // translated tuples come from the transformed one.
  val environment = buildEnvironment(topLevelDecl, tuples, options)

  return RmlTranslationResult(transformedFunction.name, tuples.globalTuples, tuples.localTuples, environment)
}

private fun buildEnvironment(
  topLevelDecl: IrTopLevelDecl,
  tuples: IrToRmlTranslator.GlobalAndLocalTuples,
  options: RMLOptions,
): IrEnvironment {
  // The default builder goes first, so an optional builder from the options is merged after it.
  val providers = mutableListOf<IrEnvironmentBuilder>(DefaultEnvironmentBuilder(tuples))
  options[AnalysisOptions.environmentBuilder]?.let(providers::add)
  return IrEnvironment().apply {
    providers.forEach { this += it.buildEnvironment(topLevelDecl) }
  }
}
