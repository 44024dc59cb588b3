package com.intellij.rml.dfa.api.ir.ast

/**
 * The whole-program IR names the instructions of a block statements.
 */
typealias IrStatement = IrInstruction
