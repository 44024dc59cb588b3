/*
 * Measures each block's wall-clock milliseconds and stores them by statement.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.scripts.rml.ast.Stmt

class DomainPoolProfilerImpl : DomainPoolProfiler {
  private val arrangeTimes = mutableMapOf<Stmt, Long>()

  override fun profile(stmt: Stmt, block: () -> Unit) {
    val time1 = System.currentTimeMillis()
    block()
    val time2 = System.currentTimeMillis()
    // Profiling the same statement again replaces its earlier time rather than adding to it.
    arrangeTimes[stmt] = time2 - time1
  }

  override val times: Map<Stmt, Long>
    get() = arrangeTimes
}
