/*
 * Sealed base of debug step inputs, each with display text.
 */
package com.intellij.rml.dfa.scripts.rml

sealed class DebugStepInput(val text: String)
