package com.intellij.rml.dfa.api.ir.ast

/**
 * Parent class for metadata asserts.
 * An assert is called "metadata" when it has no control-flow effects.
 * Being "metadata" refers to the role in the terms of control flow,
 * but not to the semantics of the assert itself.
 */
sealed class IrMetadataStmt : IrInstruction
