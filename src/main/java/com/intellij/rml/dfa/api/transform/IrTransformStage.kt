package com.intellij.rml.dfa.api.transform

import com.intellij.rml.dfa.api.ir.cfg.IrCfg

interface IrTransformStage {
  val name: String

  /**
   * The result feeds the next stage, and a stage may return its input unchanged.
   */
  fun transform(cfg: IrCfg): IrCfg
}
