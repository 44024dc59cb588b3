/*
 * Sealed base that holds the comparison operator shared by relation comparison nodes.
 */
package com.intellij.rml.dfa.scripts.rml.dsl.ast

sealed class RmlRelationComparisonExprBase(val type: ComparisonBinOp) : RmlBooleanExpression()
