package com.intellij.rml.dfa.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class FileConfigsTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `a value written by one instance is read by the next, and a missing key stores its default`() {
    val path = File(dir, "configs.properties").path
    FileConfigs(path, EmptyUI()).setIntValue("depth", 7)

    val next = FileConfigs(path, EmptyUI())
    assertEquals(7, next.getIntValue("depth", 1))
    assertEquals(true, next.getBooleanValue("verbose", true))

    File(path).appendText("extra=1\n")
    assertEquals("1", FileConfigs(path, EmptyUI()).getValue("extra", "0"))
    assertEquals("true", FileConfigs(path, EmptyUI()).getValue("verbose", "false"))
  }
}
