/*
 * Contract for saving and fetching the per-project debug model that request handlers use.
 */
package com.intellij.rml.dfa.ide.model

import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.devtools.DFADebugModel

interface DFADebugModelProvider {
  fun load(project: Project): DFADebugModel?
  fun store(data: DFADebugModel, project: Project)
}
