/*
 * Abstract base for named relation stores that also records links to parent input repositories and
 * to one parent output repository. The links are set at construction and only exposed through
 * getters, while subclasses supply storage, lookup, clearing and the relations manager.
 */
package com.intellij.rml.dfa.repositories;

import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Base class for repositories which store relations.
 * A repository can refer to parent input repositories and to a parent output repository.
 */
public abstract class RelationsRepository {
  private final List<RelationsRepository> parentInputRepositories;
  private final RelationsRepository parentOutputRepository;

  /**
   * Both references are stored as given; the list is not copied here, so later changes the caller
   * makes to it show through getParentInputRepositories.
   */
  protected RelationsRepository(List<RelationsRepository> parentInputRepositories, RelationsRepository parentOutputRepository) {
    this.parentInputRepositories = parentInputRepositories;
    this.parentOutputRepository = parentOutputRepository;
  }

  public List<RelationsRepository> getParentInputRepositories() {
    return parentInputRepositories;
  }

  public RelationsRepository getParentOutputRepository() {
    return parentOutputRepository;
  }

  public abstract IRelationsManager getRelationsManager();

  public abstract void clear();

  public abstract String[] getAvailableRelations();

  public abstract boolean containsRelation(String name);

  public abstract @NotNull IRelation getRelation(String name);

  public abstract @Nullable IRelation getRelationOrNull(String name);

  public abstract void addRelation(String name, IRelation relation);
}
