/*
 * Keeps one value per project under a user-data key, stamped with the project's modification
 * timestamp, and returns it only while that timestamp is unchanged.
 */
package com.intellij.rml.dfa.ide.model

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.rml.dfa.ide.getModificationTimestamp

abstract class AbstractPerModificationStorageService<T>(keyName: String) {
  private class DataWithTimestamp<T>(val data: T, val timestamp: Long)

  private val key = Key.create<DataWithTimestamp<T>>(keyName)

  fun store(data: T, project: Project) {
    val timestamp = getModificationTimestamp(project)
    /**
     * A missing timestamp is saved as 0, so load matches it only if the current timestamp is
     * exactly 0.
     */
    project.putUserData(key, DataWithTimestamp(data, timestamp ?: 0L))
  }

  fun load(project: Project): T? {
    val stored = project.getUserData(key) ?: return null
    val currentTimestamp = getModificationTimestamp(project)
    if (currentTimestamp == null || stored.timestamp != currentTimestamp) return null
    return stored.data
  }
}
