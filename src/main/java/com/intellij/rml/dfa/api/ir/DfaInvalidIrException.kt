package com.intellij.rml.dfa.api.ir

/**
 * The IR handed to the analysis is inconsistent at location.
 */
class DfaInvalidIrException(message: String, val location: IrLocation) : RuntimeException(message)
