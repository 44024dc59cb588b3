package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.api.ir.ast.IrLocationID
import com.intellij.rml.dfa.api.ir.ast.RmlIrCompatibleDomainType

/**
 * Domain type over any non-null value, named "Object";
 * in IR terms its attributes stand for an object at a source location.
 */
class O : RmlIrCompatibleDomainType<Any, IrLocationID>("Object")
