/*
 * Contract for a runnable analysis script: a name under which ScriptManager keys it, and one run
 * call that receives the repository, relations manager, symbol table, options, cancellation, UI
 * and profiler.
 */
package com.intellij.rml.dfa.scripts;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.RMLOptions;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.repositories.RelationsRepository;
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

public interface Script {
  /**
   * Shared zero-length array, used as the type argument for toArray.
   */
  Script[] EMPTY_ARRAY = {};

  String getName();
  void run(RelationsRepository repository, IRelationsManager relationsManager, SymbolTable symbolTable, RMLOptions options, Cancellation cancellation, UIInstancesProvider uiInstancesProvider, GlobalProfileManager profileManager);
}
