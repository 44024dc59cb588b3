/*
 * Registers scripts by name and runs them after checking that their declared inputs are available.
 * addScript fills the name-to-script map, and refresh must be called afterwards to cache the
 * static variables manager of each RMLScriptDSL script. Without that cache, getMissingRelations
 * sees no inputs and getOutputRelations returns nothing for the script. run calls
 * getMissingRelations first and throws if anything is missing. It then prints a start line, times
 * only the script's own run, stores the formatted duration in the options under KEY_SCRIPT_TIME
 * and prints a finish line with that duration.
 */
package com.intellij.rml.dfa.scripts;

import com.intellij.openapi.util.Key;
import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.RMLOptions;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.repositories.HypoteticRelationsRepository;
import com.intellij.rml.dfa.repositories.RelationsRepository;
import com.intellij.rml.dfa.scripts.rml.RMLScriptDSL;
import com.intellij.rml.dfa.scripts.rml.VariablesManager;
import com.intellij.rml.dfa.scripts.rml.dsl.lang.SignatureKt;
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager;
import com.intellij.rml.dfa.summaries.DFAInternalException;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.Messages;
import com.intellij.rml.dfa.ui.UIInstancesProvider;
import com.intellij.rml.dfa.utils.FormatHelperKt;
import com.intellij.rml.dfa.utils.StringHelper;
import com.intellij.util.ArrayUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class ScriptManager {
  /**
   * Options key under which run records the formatted duration of the most recent script run.
   */
  public static final Key<String> KEY_SCRIPT_TIME = Key.create("ScriptTime");

  private final Map<String, Script> nameToScript = new HashMap<>();
  /**
   * Filled only by refresh and only for RMLScriptDSL scripts; other scripts never get an entry.
   */
  private final Map<String, VariablesManager> nameToVariablesManager = new HashMap<>();

  public Script[] getAvailableScripts() {
    // Returns a fresh array whose order follows the HashMap and is therefore unspecified.
    return nameToScript.values().toArray(Script.EMPTY_ARRAY);
  }

  public void addScript(Script script) {
    // Null scripts are ignored. A script with an existing name replaces the old one, but the
    // cached variables manager stays stale until refresh runs again.
    if (script != null) {
      nameToScript.put(script.getName(), script);
    }
  }

  public Script getScript(String name) {
    return nameToScript.get(name);
  }

  public VariablesManager getVariablesManager(String name) {
    return nameToVariablesManager.get(name);
  }

  /**
   * Lists the declared input relations that no source supplies; a script without a variables
   * manager declares none. The sources checked are the repository, its parent input repositories,
   * its parent output repository and the hypothetical summary relations. Fake relations are never
   * reported, and duplicates collapse in the set. An empty result means the script can run.
   */
  public String[] getMissingRelations(Script script, HypoteticRelationsRepository hypotheticRepository, RelationsRepository repository) {
    Set<String> relations = new HashSet<>();
    VariablesManager variablesManager = nameToVariablesManager.get(script.getName());
    // A script without a variables manager declares no inputs, so nothing can be missing for it.
    RelationSignature[] inputRelations = variablesManager == null ? new RelationSignature[0] : variablesManager.getInputRelations();

    for (RelationSignature inputRelation : inputRelations) {
      if (!SignatureKt.isFakeRelation(inputRelation.getName())) {
        relations.add(inputRelation.getName());
      }
    }

    // Removal goes by name only; column types are not compared here.
    Arrays.asList(repository.getAvailableRelations()).forEach(relations::remove);

    for (RelationsRepository parentRepository : repository.getParentInputRepositories()) {
      Arrays.asList(parentRepository.getAvailableRelations()).forEach(relations::remove);
    }
    if (repository.getParentOutputRepository() != null) {
      Arrays.asList(repository.getParentOutputRepository().getAvailableRelations()).forEach(relations::remove);
    }

    hypotheticRepository.getAllSummaryRelations().forEach(relations::remove);
    return ArrayUtil.toStringArray(relations);
  }

  /**
   * Output names come first and then summary names for each script that has a variables manager.
   * Script order follows the HashMap, so it is unspecified, and names shared by several scripts
   * appear more than once.
   */
  @NotNull
  public List<String> getOutputRelations() {
    return Arrays.stream(getAvailableScripts())
      .filter(script -> getVariablesManager(script.getName()) != null)
      .flatMap(script -> {
        return Stream.concat(Arrays.stream(getVariablesManager(script.getName()).getOutputRelations()),
                             Arrays.stream(getVariablesManager(script.getName()).getSummaryRelations()))
          .map(RelationSignature::getName);
      }).collect(Collectors.toList());
  }

  public void run(Script script, SymbolTable symbolTable, HypoteticRelationsRepository hypotheticRepository, RMLOptions options, Cancellation cancellation, UIInstancesProvider uiInstancesProvider, RelationsRepository repository, GlobalProfileManager profileManager) {
    String[] missingRelations = getMissingRelations(script, hypotheticRepository, repository);
    // Example: if a script declares inputs X and Y and only X is available, the exception message
    // lists Y.
    if (missingRelations.length > 0) {
      throw new DFAInternalException(Messages.getString(ScriptManager.class.getName() + "-0") + StringHelper.makeCommaList(missingRelations) + Messages.getString(ScriptManager.class.getName() + "-1"));
    }

    uiInstancesProvider.getConsole().println(Messages.getString(ScriptManager.class.getName() + "-2") + script.getName() + "\"...");
    // Wall-clock milliseconds, taken after the input check so that only script.run is measured.
    long time = System.currentTimeMillis();
    script.run(repository, repository.getRelationsManager(), symbolTable, options, cancellation, uiInstancesProvider, profileManager);
    time = System.currentTimeMillis() - time;
    final String scriptTime = FormatHelperKt.formatDuration((int)time);
    options.put(KEY_SCRIPT_TIME, scriptTime);
    uiInstancesProvider.getConsole().println(Messages.getString(ScriptManager.class.getName() + "-4") + script.getName() + Messages.getString(ScriptManager.class.getName() + "-5") + scriptTime);
  }

  public void refresh() {
    // The names are copied before iterating so the loop reads a fixed snapshot of the keys.
    final String[] names = ArrayUtil.toStringArray(nameToScript.keySet());
    for(String name : names) {
      final Script currentScript = nameToScript.get(name);
      // Entries already cached for a name are overwritten only when the script under that name is
      // an RMLScriptDSL.
      if (currentScript instanceof RMLScriptDSL) {
        final RMLScriptDSL script = (RMLScriptDSL)currentScript;
        nameToVariablesManager.put(name, script.getStaticManager());
      }
    }
  }
}
