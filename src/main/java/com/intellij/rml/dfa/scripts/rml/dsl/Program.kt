package com.intellij.rml.dfa.scripts.rml.dsl

import com.intellij.rml.dfa.scripts.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.scripts.rml.dsl.lang.StatementBlockBuilder
import kotlin.reflect.KProperty

class Program(private val builder: StatementBlockBuilder.() -> Unit) {
  /**
   * Like Declarations, each read of the delegated property builds a new block.
   */
  operator fun getValue(thisRef: Any?, property: KProperty<*>): RmlStatementBlock =
    StatementBlockBuilder().apply(builder).buildStatementBlock()
}
