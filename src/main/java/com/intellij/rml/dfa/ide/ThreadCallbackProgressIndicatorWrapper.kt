/*
 * Adapts a platform progress indicator to ThreadCallback by forwarding messages as text, counts as
 * a fraction, and cancellation checks to the indicator.
 */
package com.intellij.rml.dfa.ide

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.rml.dfa.ui.ThreadCallback

class ThreadCallbackProgressIndicatorWrapper(private val indicator: ProgressIndicator) : ThreadCallback {
    override fun informProgress(completed: Int, total: Int, message: String) {
        indicator.text = message
        // For example, 3 of 12 gives a fraction of 0.25.
        indicator.fraction = completed.toDouble() / total
    }

    override fun informProgress(message: String) = run { indicator.text = message }
    override fun checkCancelled() = indicator.checkCanceled()
}
