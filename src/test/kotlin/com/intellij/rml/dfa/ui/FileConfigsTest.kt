/*
 * Checks that FileConfigs keeps values in a properties file shared by successive instances on one
 * path, and that a missing key stores its default. Without a path, values stay in memory. With
 * ConsoleUI on an empty stdin, a confirmation answers no and a prompt answers empty.
 */
package com.intellij.rml.dfa.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.File

class FileConfigsTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `a value written by one instance is read by the next, and a missing key stores its default`() {
    val path = File(dir, "configs.properties").path
    // The setter writes the file, so a new instance on the same path reads 7.
    FileConfigs(path, EmptyUI()).setIntValue("depth", 7)

    val next = FileConfigs(path, EmptyUI())
    assertEquals(7, next.getIntValue("depth", 1))
    assertEquals(true, next.getBooleanValue("verbose", true))

    // A line appended by hand is parsed as key=value by a fresh instance.
    File(path).appendText("extra=1\n")
    assertEquals("1", FileConfigs(path, EmptyUI()).getValue("extra", "0"))
    // "true" comes back over the default "false" because the earlier read of verbose stored its
    // default in the file.
    assertEquals("true", FileConfigs(path, EmptyUI()).getValue("verbose", "false"))
  }

  @Test
  fun `without a path values stay in memory, and at the end of console input a question is no and a reply is empty`() {
    val stdin = System.`in`
    // Empty stdin puts console reads at end of input. The finally block restores the real stream
    // for other tests.
    System.setIn(ByteArrayInputStream(ByteArray(0)))
    try {
      val ui = ConsoleUI(true)
      assertFalse(ui.askConfirm("Overwrite?"))
      val configs = FileConfigs(null, ui)
      configs.setValue("name", "x")
      assertEquals("x", configs.getValue("name", "y"))
      // The three-argument form prompts through the UI, and at end of input the reply is empty.
      assertEquals("", configs.getValue("missing", "Name?", ""))
    }
    finally {
      System.setIn(stdin)
    }
  }
}
