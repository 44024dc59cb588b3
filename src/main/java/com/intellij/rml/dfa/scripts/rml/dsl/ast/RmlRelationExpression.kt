/*
 * Sealed root of relation-valued expression nodes, so a when over them can be exhaustive.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

sealed class RmlRelationExpression
