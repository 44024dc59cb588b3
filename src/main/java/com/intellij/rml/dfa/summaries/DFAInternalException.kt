package com.intellij.rml.dfa.summaries

/**
 * Message and cause are overridden properties; RuntimeException itself is built without arguments.
 */
open class DFAInternalException(
    override val message: String? = null,
    override val cause: Throwable? = null
) : RuntimeException() {
    constructor(message: String) : this(message, null)

    /**
     * A message about the subject, e.g. the symbol table that cannot be migrated.
     */
    constructor(subject: String, message: String) : this("$message: $subject")
}
