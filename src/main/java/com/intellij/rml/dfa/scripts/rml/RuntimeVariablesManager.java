/*
 * Holds one script run's working state, built from a static VariablesManager and a relations
 * repository: relations, written summary results, domains and integer variables. The constructor
 * seeds variables from options or defaults and loads input and summary relations from the
 * repository and its parents, uniting the sources. It then applies input modifications and creates
 * empty output, summary and temp relations. During the run, getRelation and storeRelation route
 * summary relations through a separate map. storeOutputRelations writes outputs, and temps when
 * STORE_TEMP_RELATIONS is set, back to the repository, and writes summary results to the parent
 * output repository.
 */
package com.intellij.rml.dfa.scripts.rml;

import com.intellij.openapi.util.Key;
import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.RMLOptions;
import com.intellij.rml.dfa.domains.Domain;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.relations.RelationModification;
import com.intellij.rml.dfa.relations.RelationModificationKt;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.repositories.RelationsRepository;
import com.intellij.rml.dfa.scripts.rml.dsl.lang.UtilsKt;
import com.intellij.rml.dfa.utils.ArrayHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RuntimeVariablesManager {

  /**
   * Options flag that, when TRUE, makes storeOutputRelations also persist temp relations.
   */
  public static final Key<Boolean> STORE_TEMP_RELATIONS = Key.create("STORE_TEMP_RELATIONS");

  private final RelationsRepository relationsRepository;
  private final RelationSignature[] outputRelations;
  private final RelationSignature[] summaryRelations;
  private final RelationSignature[] tempRelations;
  private final HashMap<String, IRelation> relations = new HashMap<>();
  /**
   * Per summary name, the relation the script has stored. It is kept apart from relations so that
   * the loaded input value survives and both can be united on read.
   */
  private final HashMap<String, IRelation> summaryOutputRelations = new HashMap<>();
  private final HashMap<String, Domain> domains = new HashMap<>();
  private final HashMap<String, Object> variables = new HashMap<>();
  private final Set<String> summaryRelationNames;

  public RuntimeVariablesManager(RelationsRepository relationsRepository,
                                 RMLOptions options,
                                 VariablesManager staticManager,
                                 IRelationsManager relationsManager,
                                 final Cancellation cancellation) {
    this.relationsRepository = relationsRepository;
    this.outputRelations = staticManager.getOutputRelations();
    this.summaryRelations = staticManager.getSummaryRelations();
    this.tempRelations = staticManager.getTempRelations();
    this.summaryRelationNames = new HashSet<>();

    // Summary relations are also loaded as inputs, so earlier summary results seed this run.
    RelationSignature[] inputRelations =
      ArrayHelper.mergeArrays(staticManager.getInputRelations(), summaryRelations, RelationSignature.class);
    for (String name : staticManager.getVariables()) {
      if (staticManager.isOption(name)) {
        // A value present in the options overrides the static default. Non-option variables start
        // at 0.
        if (options.contains(name)) {
          variables.put(name, options.get(name));
        }
        else {
          variables.put(name, staticManager.getDefaultOptionValue(name));
        }
      }
      else {
        variables.put(name, 0);
      }
    }
    for (RelationSignature inputRelation : inputRelations) {
      String name = inputRelation.getName();
      IRelation relation = null;

      if (relationsRepository.containsRelation(name)) {
        relation = relationsRepository.getRelation(name);
      } else if (name.equals("$emptyRelation"))
        relation = relationsManager.makeEmptyRelation(new DomainType[0]);

      //it is a temp, it will be created below

      List<RelationsRepository> parentRepositories = new ArrayList<>(relationsRepository.getParentInputRepositories());
      if (relationsRepository.getParentOutputRepository() != null)
        parentRepositories.add(relationsRepository.getParentOutputRepository());

      // Every parent that holds the name contributes. Its relation is migrated into this
      // repository's manager and then united, so local {a} plus parent {b} yields {a, b}.
      for (RelationsRepository parentRepository : parentRepositories) {
        if (parentRepository.containsRelation(name)) {
          final IRelation parentRelation = parentRepository.getRelation(name).migrate(relationsRepository.getRelationsManager());
          relation = relation != null ?
                     relation.unite(parentRelation, cancellation) : parentRelation;
        }
      }
      // Names found in no source are skipped here; outputs, summaries and temps get empty
      // relations below.
      if (relation != null) {
        for (RelationModification modification : staticManager.getInputRelationModifications(name)) {
          relation = RelationModificationKt.modify(relation, modification, staticManager.getTypeManager());
        }
        relations.put(name, relation);
      }
    }
    // create output relations
    for (RelationSignature outputRelation : outputRelations) {
      String name = outputRelation.getName();
      // An output that was already loaded as an input keeps its loaded contents.
      if (!relations.containsKey(name)) {
        relations.put(name, relationsManager.makeEmptyRelation(staticManager.getRelation(name)));
      }
    }
    for (RelationSignature summaryRelation : summaryRelations) {
      String name = summaryRelation.getName();
      summaryRelationNames.add(name);
      // The written summary value always starts empty, whatever was loaded as input.
      summaryOutputRelations.put(name, relationsManager.makeEmptyRelation(staticManager.getRelation(name)));
      if (!relations.containsKey(name)) {
        relations.put(name, relationsManager.makeEmptyRelation(staticManager.getRelation(name)));
      }
    }
    // create temp relations
    for (int i = 0; i < tempRelations.length; i++) {
      String name = tempRelations[i].getName();
      if (!relations.containsKey(name)) {
        relations.put(name, relationsManager.makeEmptyRelation(staticManager.getRelation(name)));
      }
    }
  }

  public void storeOutputRelations(RMLOptions options, Cancellation cancellation) {
    final List<RelationSignature> signatures = new ArrayList<>(Arrays.asList(outputRelations));

    if (options.get(STORE_TEMP_RELATIONS) == Boolean.TRUE) {
      signatures.addAll(Arrays.asList(tempRelations));
    }

    for (RelationSignature signature : signatures) {
      final String name = signature.getName();
      IRelation relation = relations.get(name);
      // Columns are renamed to the domains corresponding to their types before the relation is
      // stored.
      relation = relation.fastRename(DomainType.getCorrespondingDomains(relation.getDomainTypes()), cancellation);
      relationsRepository.addRelation(name, relation);
    }

    for (RelationSignature signature : summaryRelations) {
      String name = signature.getName();
      IRelation relation = summaryOutputRelations.get(name);
      // Summary results go to the parent output repository, so summaries require one to exist.
      RelationsRepository parentRepository = relationsRepository.getParentOutputRepository();
      parentRepository.addRelation(name, relation.migrate(parentRepository.getRelationsManager()));
    }
  }

  public RelationsRepository getRelationsRepository() {
    return relationsRepository;
  }

  public Set<String> getAvailableRelations() {
    // Returns the live key set of the relation map.
    return relations.keySet();
  }

  public Domain[] getRelationDomains(String name) {
    return relations.get(name).getDomains();
  }

  public DomainType[] getRelationDomainTypes(String name) {
    return relations.get(name).getDomainTypes();
  }

  public IRelation getRelation(String name, Cancellation cancellation) {
    // Reading a summary relation yields the union of its loaded value and the value stored so far.
    if (summaryRelationNames.contains(name)) {
      if (summaryOutputRelations.containsKey(name)) {
        return relations.get(name).unite(summaryOutputRelations.get(name), cancellation);
      }
    }
    return relations.get(name);
  }

  public void storeRelation(final String name, final IRelation relation) {
    // A summary write replaces the previous written value and leaves the loaded input untouched.
    if (summaryRelationNames.contains(name)) {
      summaryOutputRelations.put(name, relation);
    }
    else {
      relations.put(name, relation);
    }
  }

  public int getVariable(String name) {
    final Object v = variables.get(name);
    // Boolean option values are converted with toInt, and any other value is cast to Integer.
    if (v instanceof Boolean) {
      return UtilsKt.toInt((Boolean)v);
    }
    return (Integer)v;
  }

  public void storeVariable(String name, int value) {
    variables.put(name, value);
  }

  public Domain getDomain(String name) {
    return domains.get(name);
  }

  public void storeDomain(String name, Domain domain) {
    domains.put(name, domain);
  }

  public void removeDomain(String name) {
    domains.remove(name);
  }
}
