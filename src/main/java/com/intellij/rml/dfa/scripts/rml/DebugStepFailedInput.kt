/*
 * Debug input carrying only the caller-supplied text, passed through unchanged.
 */
package com.intellij.rml.dfa.scripts.rml

class DebugStepFailedInput(text: String) : DebugStepInput(text)
