/*
 * The closed set of values one metric can report: a plain number, a memory size or a duration, an
 * evaluation status, or N/A when no value exists. Each case's toString is the text shown for it.
 */
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.utils.formatDuration
import com.intellij.rml.dfa.utils.formatMemorySize
import com.intellij.rml.dfa.utils.formatNumber

sealed class DfaSingleMeasurementResult {
    open class Numeric(val value: Number) : DfaSingleMeasurementResult() {
        /**
         * Rebuilds a value of the same subtype from a new number, so
         * MemoryConsumption.createWith(2048) still prints as a memory size.
         */
        open fun createWith(number: Number): Numeric = Numeric(number)
        /**
         * Fractions are dropped by toLong before formatting, so a value of 2.7 prints as 2.
         */
        override fun toString(): String = formatNumber(value.toLong())

        data class MemoryConsumption(val bytes: Long) : Numeric(bytes) {
            override fun createWith(number: Number): MemoryConsumption = MemoryConsumption(number.toLong())
            override fun toString(): String = formatMemorySize(bytes)
        }

        data class ExecutionDuration(val millis: Long) : Numeric(millis) {
            override fun createWith(number: Number): ExecutionDuration = ExecutionDuration(number.toLong())
            override fun toString(): String = formatDuration(millis)
        }
    }

    data class Status(val value: SummaryEvaluationStatus) : DfaSingleMeasurementResult() {
        override fun toString(): String = value.toString()
    }

    object Invalid : DfaSingleMeasurementResult() {
        override fun toString(): String = "N/A"
    }
}
