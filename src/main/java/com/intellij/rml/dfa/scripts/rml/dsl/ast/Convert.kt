package com.intellij.rml.dfa.scripts.rml.dsl.ast

import com.intellij.rml.dfa.scripts.rml.ast.RelExprSingleAttribute

/**
 * The RML tree's comparison operators have the names of the DSL's.
 */
fun RelExprSingleAttribute.BinOp.convert(): AttributeBinOp = AttributeBinOp.valueOf(name)
