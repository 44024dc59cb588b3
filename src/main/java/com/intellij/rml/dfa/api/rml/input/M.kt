package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.api.ir.ast.RmlIrCompatibleDomainType

/**
 * Domain type over Method values, which stand for IrFunctionIDs in the IR, named "Method".
 */
class M : RmlIrCompatibleDomainType<Method, IrFunctionID>("Method")
