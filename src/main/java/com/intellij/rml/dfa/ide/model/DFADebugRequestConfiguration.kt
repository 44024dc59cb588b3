/*
 * Debug request options; default is a single shared instance with attachNodesToFiles false.
 */
package com.intellij.rml.dfa.ide.model

class DFADebugRequestConfiguration(
  var attachNodesToFiles: Boolean
) {
  companion object {
    val default = DFADebugRequestConfiguration(attachNodesToFiles = false)
  }
}
