package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.api.ir.ast.IrFieldID
import com.intellij.rml.dfa.api.ir.ast.RmlIrCompatibleDomainType

/**
 * Domain type over Field values, which stand for IrFieldIDs in the IR, named "Field".
 */
class F : RmlIrCompatibleDomainType<Field, IrFieldID>("Field")
