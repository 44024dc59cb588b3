package com.intellij.rml.dfa.summaries

sealed class DFAFailedException(override val message: String) : RuntimeException() {
    /**
     * Omits the class name, so logs show only the message text.
     */
    override fun toString(): String = message
}
