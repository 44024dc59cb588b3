package com.intellij.rml.dfa.api.rml

import com.intellij.openapi.util.Key

object AnalysisOptions {
    /**
     * Typed Boolean key; the string is the key's debug name.
     */
    val suppressConstantExpressionConditions = Key.create<Boolean>("SuppressConstantExpressionConditions")
}
