package com.intellij.rml.dfa

import com.intellij.openapi.util.Key

class RMLOptions {
  private val data: MutableMap<String, Any?> = mutableMapOf()

  fun <T> put(key: Key<T>, value: T) {
    // Entries are keyed by the key's toString(), which the string-based get and contains also use.
    data[key.toString()] = value
  }

  operator fun <T> get(key: Key<T>): T? = @Suppress("UNCHECKED_CAST") (data[key.toString()] as T?)

  operator fun get(keyName: String): Any? = data[keyName]

  operator fun contains(keyName: String): Boolean = keyName in data
}
