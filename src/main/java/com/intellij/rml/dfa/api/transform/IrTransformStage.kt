package com.intellij.rml.dfa.api.transform

import com.intellij.rml.dfa.RMLOptions
import com.intellij.rml.dfa.api.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.api.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.api.ir.cfg.IrCfg
import com.intellij.rml.dfa.scripts.rml.profiler.DummyProfileManager
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager

interface IrTransformStage {
  val name: String

  /**
   * The result feeds the next stage, and a stage may return its input unchanged.
   */
  fun transform(cfg: IrCfg): IrCfg
}

/**
 * Runs stages in list order, each on the previous result, timing each under its name; an empty
 * list returns this.
 */
fun IrCfg.performStages(
  stages: List<IrTransformStage>,
  profileManager: GlobalProfileManager = DummyProfileManager(),
): IrCfg = stages.fold(this) { acc, stage ->
  profileManager.withTimeProfiling(stage.name) {
    stage.transform(acc)
  }
}

/**
 * Runs the stages on a function's body and gives the function with the result; other declarations
 * have no body and come back as they are.
 */
fun performStages(
  decl: IrTopLevelDecl,
  stages: List<IrTransformStage>,
  profileManager: GlobalProfileManager,
  options: RMLOptions,
): IrTopLevelDecl = when (decl) {
  is IrFunctionDecl -> decl.withCfg(decl.cfg.performStages(stages, profileManager))
  else -> decl
}
