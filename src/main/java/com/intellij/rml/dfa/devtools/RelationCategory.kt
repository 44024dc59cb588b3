/*
 * Three kinds of relation origin: visitor, script, or global.
 */
package com.intellij.rml.dfa.devtools

enum class RelationCategory {
  Visitor,
  Script,
  Global
}
