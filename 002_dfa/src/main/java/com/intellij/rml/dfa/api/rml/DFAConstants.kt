package com.intellij.rml.dfa.api.rml

/**
 * Attribute keys with a fixed meaning. trueValue and falseValue are the two values of the 1-bit
 * Boolean domain. The infinities are not integers, yet InfAttributesComparator orders them around
 * all integer keys.
 */
object DFAConstants {
    const val trueValue = "1"
    const val falseValue = "0"

    const val nullPointer = "null"
    const val positiveInf = "+inf"
    const val negativeInf = "-inf"

    /** The constants every translated function declares as predefined. */
    val allConstants = listOf(nullPointer, positiveInf, negativeInf)
}
