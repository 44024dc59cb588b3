/*
 * Profiler that runs each block directly, records nothing, and always reports an empty map.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.scripts.rml.ast.Stmt

object DomainPoolProfilerDummy : DomainPoolProfiler {
  override fun profile(stmt: Stmt, block: () -> Unit) {
    block()
  }

  override val times: Map<Stmt, Long>
    get() = emptyMap()
}
