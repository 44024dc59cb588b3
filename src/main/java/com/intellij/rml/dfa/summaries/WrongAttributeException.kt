/*
 * A DFAInternalException that carries only a message, with no cause.
 */
package com.intellij.rml.dfa.summaries

class WrongAttributeException(message: String): DFAInternalException(message)
