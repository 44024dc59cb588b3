package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.api.ir.ast.IrFieldID
import com.intellij.rml.dfa.api.ir.ast.RmlIrCompatibleDomainType

/**
 * Domain type over Field values, named "Field";
 * in IR terms its attributes stand for a field.
 */
class F : RmlIrCompatibleDomainType<Field, IrFieldID>("Field")
