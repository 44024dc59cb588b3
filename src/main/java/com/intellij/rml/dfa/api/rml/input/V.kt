package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.api.ir.ast.RmlIrCompatibleDomainType

/**
 * Domain type over Variable values, which stand for VarIDs in the IR, named "Variable".
 */
class V : RmlIrCompatibleDomainType<Variable, VarID>("Variable")
