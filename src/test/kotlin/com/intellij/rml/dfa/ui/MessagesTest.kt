/*
 * Loads the shipped strings file into Messages and looks up keys. The text of a key keeps its
 * leading space, and an unknown key comes back wrapped in exclamation marks.
 */
package com.intellij.rml.dfa.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MessagesTest {
  @Test
  fun `the shipped strings give the text of a key, leading spaces kept, and mark an unknown key`() {
    // The path RMLInstancesFactory resolves relative to its package.
    Messages.init(Messages::class.java.getResource("/com/intellij/rml/dfa/strings.properties"))
    assertEquals("Domain types:", Messages.getString("com.intellij.rml.dfa.domains.DomainType-2"))
    assertEquals(" in script ", Messages.getString("com.intellij.rml.dfa.RMLInstancesProvider-17"))
    assertEquals("!no.such.key!", Messages.getString("no.such.key"))
  }
}
