/*
 * Forwards progress reports unchanged to a wrapped callback and adds a time limit to cancellation
 * checks: after the wrapped check, a timer past its limit raises DFATimeoutException with the time
 * spent.
 */
package com.intellij.rml.dfa.ui

import com.intellij.rml.dfa.summaries.DFATimeoutException
import com.intellij.rml.dfa.utils.TimeMeasurer

class ThreadCallbackWithTimeoutWrapper(private val indicator: ThreadCallback, private val timer: TimeMeasurer) : ThreadCallback {
  constructor(indicator: ThreadCallback, timeout: Long): this(indicator, TimeMeasurer.createAndStartTimer(timeout))

  override fun informProgress(completed: Int, total: Int, message: String) {
    indicator.informProgress(completed, total, message)
  }

  override fun informProgress(message: String?) {
    indicator.informProgress(message)
  }

  override fun checkCancelled() {
    indicator.checkCancelled()
    if (timer.isTimeout()) throw DFATimeoutException(timer.getTimeSpentMs())
  }
}
