/*
 * Debug input: a relation expression's short string, prefixed by '!'.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.scripts.rml.ast.RelExpr

class DebugStepNegationInput(expr: RelExpr) : DebugStepInput("!${expr.toShortString()}")
