package com.intellij.rml.dfa.utils

import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance("#com.intellij.rml.dfa.utils.MapWithLogging")

/**
 * map that, when logging is enabled, logs "title: i/n" before each element.
 */
fun <T, R> Iterable<T>.mapWithLogging(isLoggingEnabled: Boolean, title: String, transform: (T) -> R): List<R> {
  val elements = toList()
  return elements.mapIndexed { i, element ->
    if (isLoggingEnabled) LOG.info("$title: ${i + 1}/${elements.size}")
    transform(element)
  }
}
