package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.api.ir.ast.RmlIrCompatibleDomainType

/**
 * Domain type over Method values, named "Method";
 * in IR terms its attributes stand for a function.
 */
class M : RmlIrCompatibleDomainType<Method, IrFunctionID>("Method")
