/*
 * Wraps a cancellation check as one function; forCurrentCoroutine binds it to the calling
 * coroutine's job, so checkCancelled throws once that job is no longer active.
 */
package com.intellij.rml.dfa

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job

fun interface Cancellation {
  @Throws(CancellationException::class)
  fun checkCancelled()

  companion object {
    suspend fun forCurrentCoroutine(): Cancellation {
      val job = coroutineContext.job

      return Cancellation(job::ensureActive)
    }
  }
}
