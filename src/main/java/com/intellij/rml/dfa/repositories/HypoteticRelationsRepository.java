/*
 * Keeps a catalogue of relations that are not yet computed. It maps each relation name to its type
 * signature and to the visitor or script that would produce it, and uses that catalogue to order
 * scripts for evaluation. refresh rebuilds the map in three steps: entries inherited from the
 * parent are marked as already in memory, visitor outputs are added, and then script outputs,
 * summaries and temporaries are added in repeated passes until no more scripts can be registered.
 * The entries for script summary relations are then written into the parent's map as well, so the
 * two repositories share state. getScriptsOrder walks the map from the script manager's output
 * relations and lists each script after the scripts its inputs depend on.
 */
package com.intellij.rml.dfa.repositories;

import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.scripts.GenericDomainTypeUnifier;
import com.intellij.rml.dfa.scripts.Script;
import com.intellij.rml.dfa.scripts.ScriptManager;
import com.intellij.rml.dfa.scripts.rml.VariablesManager;
import com.intellij.rml.dfa.scripts.rml.dsl.lang.SignatureKt;
import com.intellij.rml.dfa.summaries.DFAInternalException;
import com.intellij.rml.dfa.ui.Messages;
import com.intellij.rml.dfa.utils.ArrayHelper;
import com.intellij.rml.dfa.visitors.Visitor;
import com.intellij.rml.dfa.visitors.VisitorsManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Repository that doesn't contain real relations but knows about them: names, types, producers and dependencies.
 */
public class HypoteticRelationsRepository {
  private final VisitorsManager visitorsManager;
  private final ScriptManager scriptManager;
  private final HypoteticRelationsRepository parent;

  /**
   * Holds one record per relation name. Both visitor and script may be set when a visitor output
   * matches an entry inherited from a script, and then the producer getters prefer the script.
   */
  private static class Entry {
    RelationSignature signature; // gives types and a name
    /**
     * True only for entries copied from the parent in refreshVisitors; the build plan treats such
     * relations as already computed and adds no producer for them.
     */
    boolean inMemory;

    Visitor visitor;
    Script script;

    /**
     * Comes from the script's variables manager or is copied from the parent; stays null for
     * entries created from a visitor.
     */
    String subgroup;
  }

  /**
   * Holds the summary-relation signatures of all available scripts, rebuilt in refreshScripts;
   * inputs found here are left out of unification and out of build-plan recursion.
   */
  private Set<RelationSignature> allSummaryRelations;
  
  /**
   * refresh replaces this map rather than clearing it, and a child repository's refresh writes
   * summary-relation entries into its parent's map.
   */
  private Map<String, Entry> entries;
  public HypoteticRelationsRepository(VisitorsManager visitorsManager, ScriptManager scriptManager, HypoteticRelationsRepository parent) {
    this.visitorsManager = visitorsManager;
    this.scriptManager = scriptManager;
    this.parent = parent;
    entries = new HashMap<>();
  }

  /**
   * Order matters: inherited and visitor entries must exist before scripts are registered, because
   * a script relation whose name already has an entry is rejected.
   */
  public void refresh() {
    entries = new HashMap<>();
    refreshVisitors();
    refreshScripts();
  }

  private void refreshVisitors() {
    if (parent != null) {
      // Only parent entries that have a producer are inherited; each becomes a fresh Entry marked
      // in memory, so updating it here leaves the parent's Entry unchanged.
      for (Map.Entry<String, Entry> pair : parent.entries.entrySet()) {
        if (pair.getValue().visitor != null || pair.getValue().script != null) {
          Entry entry = new Entry(); 
          entry.signature = pair.getValue().signature;
          entry.inMemory = true;
          entry.visitor = pair.getValue().visitor;
          entry.script = pair.getValue().script;
          entry.subgroup = pair.getValue().subgroup;
          entries.put(pair.getKey(), entry);
        }
      }
    }

    Collection<Visitor<?, ?>> visitors = visitorsManager.getAvailableVisitors();
    for (Visitor<?, ?> visitor : visitors) {
      RelationSignature[] signatures = visitor.getOutputRelations();

      for (RelationSignature signature : signatures) {
        String name = signature.getName();

        Entry entry; // Entry that was created or updated.

        // A name already present, either inherited or output by an earlier visitor, may be taken
        // over only when no visitor owns it and ArrayHelper.equals finds the type arrays equal;
        // otherwise refresh fails.
        if (entries.containsKey(name)) {
          entry = entries.get(name);
          if (entry.visitor != null) {
            throw new DFAInternalException(Messages.getString(HypoteticRelationsRepository.class.getName() + "-3") +
                                           name +
                                           Messages.getString(HypoteticRelationsRepository.class.getName() + "-4") +
                                           entry.visitor.getName() +
                                           Messages.getString(HypoteticRelationsRepository.class.getName() + "-5") +
                                           visitor.getName() +
                                           "\"");
          }
          if (!ArrayHelper.equals(entry.signature.getTypes(), signature.getTypes())) {
            throw new DFAInternalException(Messages.getString(HypoteticRelationsRepository.class.getName() + "-7") +
                                           name +
                                           Messages.getString(HypoteticRelationsRepository.class.getName() + "-8"));
          }
        }
        else {
          entry = new Entry();
        }
        
        // The existing entry is updated in place, so an inherited entry keeps inMemory, its script
        // and its subgroup while gaining this visitor.
        entry.signature = signature;
        entry.visitor = visitor;

        entries.put(name, entry);
      }
    }
  }

  private void refreshScripts() {
    Script[] scripts = scriptManager.getAvailableScripts();

    // processed holds the registered scripts; notUnified keeps each script's last unifier result
    // for the error report.
    Set<Script> processed = new HashSet<>();
    GenericDomainTypeUnifier unifier = new GenericDomainTypeUnifier(this);
    Map<Script, String> notUnified = new HashMap<>();

    // Summary relations of every script are collected before any script is registered, so removing
    // them from inputs does not depend on script order.
    allSummaryRelations = new HashSet<>();

    for (Script script : scripts) {
      VariablesManager manager = scriptManager.getVariablesManager(script.getName());
      allSummaryRelations.addAll(Arrays.asList(manager.getSummaryRelations()));
    }

    boolean changes;
    // Each round retries every unregistered script and repeats while at least one script was
    // registered, so a script skipped for unresolved inputs is tried again after others have added
    // entries; with n scripts this takes at most n+1 rounds.
    do {
      changes = false;
      for (Script script : scripts) {
        VariablesManager manager = scriptManager.getVariablesManager(script.getName());

        // Summaries count as outputs when inputs are filtered; temporaries are registered as
        // entries but are not removed from the inputs.
        RelationSignature[] outputRelations = ArrayHelper.mergeArrays(manager.getOutputRelations(), manager.getSummaryRelations(), RelationSignature.class);
        RelationSignature[] outputAndTempRelations = ArrayHelper.mergeArrays(outputRelations, manager.getTempRelations(), RelationSignature.class);

        if (!processed.contains(script)) {
          // Unification runs only with a parent; without one, every script is registered in the
          // first pass unless a name clash throws.
          if (parent != null) {
            Set<RelationSignature> signatures = ContainerUtil.set(manager.getInputRelations());

            // What remains after removing the script's own outputs and summaries, fake relations
            // and all summary relations goes to the unifier. A non-null result is a relation name
            // kept for the report, and the script is skipped for this pass.
            Arrays.asList(outputRelations).forEach(signatures::remove);
            signatures.removeIf(sig -> SignatureKt.isFakeRelation(sig.getName()));
            allSummaryRelations.forEach(signatures::remove);

            String curNotUnified = unifier.unifySignatures(signatures, script.getName());
            notUnified.put(script, curNotUnified);

            if (curNotUnified != null) {
              continue;
            }
          }

          for (RelationSignature relation : outputAndTempRelations) {
            String name = relation.getName();

            Entry entry;

            // Every entry created earlier has a visitor or a script, so any name already present,
            // whether inherited, a visitor output or another script's relation, makes refresh
            // fail.
            if (entries.containsKey(name)) {
              entry = entries.get(name);
              if (entry.visitor != null || entry.script != null) {
                throw new DFAInternalException(Messages.getString(HypoteticRelationsRepository.class.getName() + "-9") +
                                               name +
                                               Messages.getString(HypoteticRelationsRepository.class.getName() + "-10") +
                                               (entry.visitor != null ? entry.visitor.getName() : entry.script.getName()) +
                                               Messages.getString(HypoteticRelationsRepository.class.getName() + "-11") +
                                               script.getName() +
                                               "\"");
              }
            }
            else {
              entry = new Entry();
            }
            
            entry.signature = relation;
            entry.script = script;
            entry.subgroup = manager.getRelationSubgroup(name);

            entries.put(name, entry);
          }

          processed.add(script);
          changes = true;
        }
      }
    }
    while (changes);

    // Each unregistered script gets one line of the form script -> producer (relation). For
    // example, if S could not resolve input R and script T outputs R, the line reads S -> T (R),
    // or S -> ??? (R) when no script outputs R.
    StringBuilder message = new StringBuilder();
    for (Script script : scripts) {
      if (!processed.contains(script)) {
        String relation = notUnified.get(script);
        message.append(script.getName()).append(" -> ").append(findScriptByRelation(relation)).append(" (").append(relation).append(")\n");
      }
    }

    if (!message.isEmpty()) {
      throw new DFAInternalException("RML scripts were not unified because of unsatisfied dependencies:\n" + message);
    }

    // After success, each script's summary-relation entry is put into the parent's map under the
    // same name, so both maps hold the same Entry object.
    for (Script script : scripts) {
      VariablesManager manager = scriptManager.getVariablesManager(script.getName());

      for (RelationSignature relation : manager.getSummaryRelations()) {
        parent.entries.put(relation.getName(), entries.get(relation.getName()));
      }
    }
  }

  /**
   * Returns the first script whose declared output relations include the name; summary and
   * temporary relations are not searched, so they yield the placeholder.
   */
  private String findScriptByRelation(String outputRelation) {
    for (Script script : scriptManager.getAvailableScripts()) {
      VariablesManager manager = scriptManager.getVariablesManager(script.getName());

      if (ContainerUtil.exists(manager.getOutputRelations(), signature -> signature.getName().equals(outputRelation))) {
        return script.getName();
      }
    }

    return "???";
  }

  public HypoteticRelationsRepository getParent() {
    return parent;
  }

  public String[] getAvailableRelations() {
    return ArrayUtil.toStringArray(entries.keySet());
  }

  public List<String> getAllSummaryRelations() {
    return ContainerUtil.map(allSummaryRelations, RelationSignature::getName);
  }

  /**
   * The name must be present, since its entry is dereferenced without a check.
   */
  public DomainType[] getDomainTypes(String name) {
    return entries.get(name).signature.getTypes();
  }

  public boolean containsRelation(String name) {
    return entries.containsKey(name);
  }

  /**
   * When an entry has both a script and a visitor, the script is returned; unknown names give
   * null.
   */
  public Object getRelationProducer(String name) {
    Entry entry = entries.get(name);
    if (entry == null) {
      return null;
    }

    if (entry.script != null) {
      return entry.script;
    }

    if (entry.visitor != null) {
      return entry.visitor;
    }

    return null;
  }

  public String getRelationProducerName(String name) {
    Entry entry = entries.get(name);
    if (entry == null) {
      return null;
    }

    if (entry.script != null) {
      return entry.script.getName();
    }

    if (entry.visitor != null) {
      return entry.visitor.getName();
    }

    return null;
  }

  public String getRelationSubgroup(String name) {
    Entry entry = entries.get(name);
    if (entry != null) {
      return entry.subgroup;
    }

    return null;
  }

  /**
   * Each top-level relation starts with a fresh armed set, while the script list is shared across
   * calls, so a script reached from several outputs is listed once, at its first position.
   */
  public @NotNull List<Script> getScriptsOrder() {
    String[] relations = ArrayUtil.toStringArray(scriptManager.getOutputRelations());

    List<Visitor> runVisitors = new ArrayList<>();
    List<Script> runScripts = new ArrayList<>();
    for (String name : relations) {
      getRelationBuildPlan(name, runVisitors, runScripts, new HashSet<>());
    }

    return runScripts;
  }

  /**
   * True for names produced by a visitor, including inherited ones that are already in memory.
   */
  public boolean isBasicRelation(String name) {
    return entries.get(name) != null && entries.get(name).visitor != null;
  }

  /**
   * Works depth-first, appending a script only after the producers of its inputs are planned.
   * Example: S outputs A and reads B, and T outputs B and reads A. Planning A arms A and recurses
   * to B; T's recursion to A stops because A is armed, so T is added before S, giving [T, S].
   */
  private void getRelationBuildPlan(String name, List<Visitor> runVisitors, List<Script> runScripts, Set<String> armedRelations) {
    if (armedRelations.contains(name)) {
      return;
    }

    // The name is armed before the lookup so that a cycle of relations stops here instead of
    // recursing forever.
    armedRelations.add(name); // to prevent infinite loops

    Entry entry = entries.get(name);
    if (entry == null) {
      throw new DFAInternalException("Can't build the evaluation plan for relation " + name);
    }

    // Relations already in memory need no producer run, and their inputs are not followed.
    if (!entry.inMemory) {
      if (entry.visitor != null) {
        if (!runVisitors.contains(entry.visitor)) {
          runVisitors.add(entry.visitor);

          RelationSignature[] outputs = entry.visitor.getOutputRelations();

          for (RelationSignature output : outputs) {
            armedRelations.add(output.getName());
          }
        }
      }
      else if (entry.script != null) {
        if (!runScripts.contains(entry.script)) {
          VariablesManager manager = scriptManager.getVariablesManager(entry.script.getName());

          RelationSignature[] inputs = manager.getInputRelations();
          RelationSignature[] outputs = manager.getOutputRelations();
          RelationSignature[] summaries = manager.getSummaryRelations();

          // The script's outputs and summaries are armed before its inputs are visited, so an
          // input that leads back to this script stops instead of planning the script twice.
          for (RelationSignature output : outputs) {
            armedRelations.add(output.getName());
          }

          for (RelationSignature summary : summaries) {
            armedRelations.add(summary.getName());
          }

          for (RelationSignature input : inputs) {
            // Summary and fake inputs are skipped; every other input must have an entry, or the
            // recursion throws.
            if (!allSummaryRelations.contains(input) && !SignatureKt.isFakeRelation(input.getName())) {
              getRelationBuildPlan(input.getName(), runVisitors, runScripts, armedRelations);
            }
          }

          runScripts.add(entry.script);
        }
      }
      else {
        throw new DFAInternalException(Messages.getString(HypoteticRelationsRepository.class.getName() + "-23"));
      }
    }
  }
}
