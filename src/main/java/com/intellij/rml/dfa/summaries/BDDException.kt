/*
 * An internal DFA exception subtype that carries only a message.
 */
package com.intellij.rml.dfa.summaries

class BDDException : DFAInternalException {
    constructor(message: String) : super(message)
}
