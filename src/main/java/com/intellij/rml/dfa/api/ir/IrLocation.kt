package com.intellij.rml.dfa.api.ir

/**
 * A source range: offsets are 0-based with an exclusive end, line and column are 1-based. As a
 * data class its toString names the path and all offsets, so it is unique per range and serves as
 * an attribute key.
 */
data class IrLocation(val filePath: String, val offset1: Int, val offset2: Int, val line: Int, val column: Int)
