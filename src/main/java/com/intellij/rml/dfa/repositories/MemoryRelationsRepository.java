package com.intellij.rml.dfa.repositories;

import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.summaries.DFAInternalException;
import com.intellij.util.ArrayUtil;

import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Repository to work with relations in memory
 */
public class MemoryRelationsRepository extends RelationsRepository {

  /**
   * Map for the search relation by name.
   */
  private HashMap<String, IRelation> nameToRelationMap;

  /**
   * relations manager
   */
  protected IRelationsManager relationsManager;

  /**
   * Constructor
   *
   * @param parentInputRepositories List of parent Input repositories
   * @param parentOutputRepository  Parent Output repository
   * @param relationsManager        relations manager
   */
  public MemoryRelationsRepository(List<RelationsRepository> parentInputRepositories,
                                   RelationsRepository parentOutputRepository, IRelationsManager relationsManager) {
    super(parentInputRepositories, parentOutputRepository);
    this.nameToRelationMap = new HashMap<>();
    this.relationsManager = relationsManager;
  }

  @Override
  public IRelationsManager getRelationsManager() {
    return relationsManager;
  }

  /**
   * Clear all repository value
   */
  @Override
  public void clear() {
    // Only drops this repository's relations. The parent links and the relations manager are kept.
    this.nameToRelationMap = new HashMap<>();
  }

  /**
   * Returns names of relations available to this repository
   *
   * @return Array of available relations names
   */
  @Override
  public String[] getAvailableRelations() {
    // Reads only the local map; parent repositories are not consulted.
    return ArrayUtil.toStringArray(nameToRelationMap.keySet());
  }

  /**
   * Checks if repository contains given relation.
   *
   * @param name name of a desired relation
   * @return true if repository contains this relation
   */
  @Override
  public boolean containsRelation(String name) {
    return nameToRelationMap.containsKey(name);
  }

  /**
   * Returns the named relation
   *
   * @param name name of relation
   * @return The relation.
   */
  @Override
  public @NotNull IRelation getRelation(String name) {
    // Throws DFAInternalException for a missing name; use getRelationOrNull to probe instead.
    IRelation relation = getRelationOrNull(name);
    if (relation == null) {
      throw new DFAInternalException("Relation " + name + " doesn't exist");
    }

    return relation;
  }

  /**
   * Returns the named relation or null if it doesn't exist
   *
   * @param name name of relation
   * @return The relation.
   */
  @Override
  public @Nullable IRelation getRelationOrNull(String name) {
    IRelation relation = nameToRelationMap.get(name);
    if (relation == null) {
      return null;
    }

    // The stored object is not returned directly; every lookup passes through
    // makeRepositoryRelation with the name.
    return relationsManager.makeRepositoryRelation(relation, name);
  }

  @Override
  public void addRelation(String name, IRelation relation) {
    // Replaces any relation already stored under the same name, in this repository only.
    nameToRelationMap.put(name, relation);
  }
}
