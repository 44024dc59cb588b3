package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.api.ir.ast.RmlIrCompatibleDomainType

/**
 * Domain type over Variable values, named "Variable";
 * in IR terms its attributes stand for a variable.
 */
class V : RmlIrCompatibleDomainType<Variable, VarID>("Variable")
