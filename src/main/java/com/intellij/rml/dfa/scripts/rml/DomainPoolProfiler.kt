/*
 * Contract for running a block per statement and reporting its durations.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.scripts.rml.ast.Stmt

interface DomainPoolProfiler {
  fun profile(stmt: Stmt, block: () -> Unit)
  val times: Map<Stmt, Long>
}
