package com.intellij.rml.dfa.repositories;

import com.intellij.rml.dfa.relations.IRelation;

/**
 * Event of adding a relation.
 */
public class RepositoryEvent {

  /**
   * Name of added relation.
   */
  public String name;

  /**
   * Added relation.
   */
  public IRelation relation;

  /**
   * Class of repository, causing this event.
   */
  public Class causeRepository;

  /**
   * Constructor
   *
   * @param name            name of added relation
   * @param relation        added relation
   * @param causeRepository Class of repository, causing this event
   */
  public RepositoryEvent(String name, IRelation relation, Class causeRepository) {
    // The values are stored exactly as passed, with no checks, and the public fields can still be
    // changed later. causeRepository holds a class, not an instance.
    this.name = name;
    this.relation = relation;
    this.causeRepository = causeRepository;
  }

}
