package com.intellij.rml.dfa

/**
 * How a function's CFG was translated. The order matters: the first mode a function has tuples
 * for is the one analysed, so path-sensitive tuples win when context sensitivity is on.
 */
enum class PathSensitiveMode {
  PathSensitive,
  PathInsensitive
}
