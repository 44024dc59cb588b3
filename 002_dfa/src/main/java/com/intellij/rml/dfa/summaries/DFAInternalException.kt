package com.intellij.rml.dfa.summaries

/**
 * Message and cause are overridden properties; RuntimeException itself is built without arguments.
 */
open class DFAInternalException(
    override val message: String? = null,
    override val cause: Throwable? = null
) : RuntimeException() {
    constructor(message: String) : this(message, null)
}
