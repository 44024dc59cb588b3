package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.api.ir.ast.IrRecordID
import com.intellij.rml.dfa.api.ir.ast.RmlIrCompatibleDomainType

/**
 * Domain type over Record values, named "Record";
 * in IR terms its attributes stand for a record.
 */
class R : RmlIrCompatibleDomainType<Record, IrRecordID>("Record")
