package com.intellij.rml.dfa

import com.intellij.openapi.util.Key
import com.intellij.rml.dfa.api.rml.AnalysisOptions

class RMLOptions {
  private val data: MutableMap<String, Any?> = mutableMapOf()

  fun <T> put(key: Key<T>, value: T) {
    // Entries are keyed by the key's toString(), which the string-based get and contains also use.
    data[key.toString()] = value
  }

  operator fun <T> set(key: Key<T>, value: T) = put(key, value)

  /**
   * A key that was never set gives its default from AnalysisOptions, or null for other keys.
   */
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: Key<T>): T =
    (if (key.toString() in data) data[key.toString()] else AnalysisOptions.defaultValue(key)) as T

  operator fun get(keyName: String): Any? = data[keyName]

  operator fun contains(keyName: String): Boolean = keyName in data

  /**
   * A copy whose changes leave this one as it is.
   */
  fun clone(): RMLOptions = RMLOptions().also { it.data.putAll(data) }
}
