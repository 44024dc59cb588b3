package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.api.ir.ast.IrRecordID
import com.intellij.rml.dfa.api.ir.ast.RmlIrCompatibleDomainType

/**
 * Domain type over Record values, which stand for IrRecordIDs in the IR, named "Record".
 */
class R : RmlIrCompatibleDomainType<Record, IrRecordID>("Record")
