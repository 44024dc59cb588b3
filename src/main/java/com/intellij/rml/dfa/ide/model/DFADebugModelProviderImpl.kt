/*
 * Timestamped storage of the debug model, keyed by DFA_DEBUG_MODEL_KEY.
 */
package com.intellij.rml.dfa.ide.model

import com.intellij.rml.dfa.devtools.DFADebugModel

class DFADebugModelProviderImpl : AbstractPerModificationStorageService<DFADebugModel>("DFA_DEBUG_MODEL_KEY"), DFADebugModelProvider
