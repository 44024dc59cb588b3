/*
 * A DFAInternalException carrying a message and an optional cause.
 */
package com.intellij.rml.dfa.summaries

class RmlParseException(msg: String, cause: Throwable? = null) : DFAInternalException(msg, cause)
