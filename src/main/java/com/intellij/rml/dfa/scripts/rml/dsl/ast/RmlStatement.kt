/*
 * Sealed root of statement nodes, so a when over statements can be exhaustive.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

sealed class RmlStatement
