/*
 * Gives the summaries' DFAInternalException a second name here, DfaInternalException, usable
 * interchangeably.
 */
package com.intellij.rml.dfa

import com.intellij.rml.dfa.summaries.DFAInternalException

typealias DfaInternalException = DFAInternalException
