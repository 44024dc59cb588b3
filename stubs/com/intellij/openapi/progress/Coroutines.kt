// Stand-in for the IDE platform (not the platform): blocking on a coroutine that the current indicator can cancel.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Runs the action and blocks until it returns; cancelling the thread's progress indicator cancels the action,
 * which then throws a CancellationException here.
 */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T {
  val indicator = ProgressManager.getInstance().progressIndicator
  return runBlocking {
    val result = async { action() }
    if (indicator != null) {
      launch {
        while (result.isActive) {
          if (indicator.isCanceled) result.cancel()
          delay(50)
        }
      }
    }
    result.await()
  }
}
