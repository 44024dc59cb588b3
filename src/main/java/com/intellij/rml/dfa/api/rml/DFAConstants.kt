package com.intellij.rml.dfa.api.rml

import com.intellij.rml.dfa.api.rml.input.C
import com.intellij.rml.dfa.scripts.rml.dsl.lang.ConstValue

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

    /** A value the analysis cannot know, e.g. the result of an expression it does not model. */
    const val unknownConst = "<unknown>"

    /** Stands for any field, e.g. in a write to a field the analysis cannot name. */
    const val unknownField = "<unknown field>"

    /** The value of a field that nothing has assigned yet. */
    const val notInitialized = "<not initialized>"

    /**
     * How many placeholders (values that stand for a function's inputs: its parameters and what
     * it reads of the heap it is given) a function may use, and the name of the n-th.
     */
    const val maxPlaceholders = 32

    fun placeholder(n: Int) = "<placeholder $n>"

    /** The constants every translated function declares as predefined. */
    val allConstants = listOf(nullPointer, positiveInf, negativeInf)
}

/**
 * DFAConstants.unknownConst as a value of the Constant domain, as in `c eq unknownConst`.
 */
val unknownConst: C get() = C().apply { argument = ConstValue(DFAConstants.unknownConst) }
