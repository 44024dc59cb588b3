package com.intellij.rml.dfa.utils

import java.util.Locale

/**
 * E.g. 350 gives "350 ms", 1250 gives "1.25 s" and 125000 gives "2 min 5 s".
 */
fun formatDuration(ms: Long): String = when {
    ms < 1000 -> "$ms ms"
    ms < 60_000 -> String.format(Locale.ROOT, "%.2f s", ms / 1000.0)
    else -> "${ms / 60_000} min ${ms % 60_000 / 1000} s"
}

/**
 * E.g. 512 gives "512 B" and 1_500_000 gives "1.4 MB" (powers of 1024).
 */
fun formatMemorySize(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    while (Math.abs(value) >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return if (unit == 0) "$bytes B" else String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}

/**
 * Groups digits by thousands, e.g. 1234567 gives "1 234 567".
 */
fun formatNumber(n: Long): String = String.format(Locale.ROOT, "%,d", n).replace(',', ' ')

@JvmName("formatNumberExt")
fun Long.formatNumber(): String = formatNumber(this)
