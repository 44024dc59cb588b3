/*
 * Checks that each given relation signature matches the domain types recorded for that relation in
 * a hypothetical relations repository or, failing that, in its parent. unifySignatures walks the
 * signatures in set iteration order and returns the name of the first relation found in neither
 * repository. It throws DFAInternalException when the column count or any column type differs, and
 * returns null when every signature matches.
 */
package com.intellij.rml.dfa.scripts;

import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.repositories.HypoteticRelationsRepository;
import com.intellij.rml.dfa.summaries.DFAInternalException;
import com.intellij.rml.dfa.ui.Messages;

import java.util.Set;

public class GenericDomainTypeUnifier {
  private final HypoteticRelationsRepository holder;

  public GenericDomainTypeUnifier(HypoteticRelationsRepository holder) {
    this.holder = holder;
  }

  public String unifySignatures(Set<RelationSignature> signatures, String scriptName) {
    for (final RelationSignature signature : signatures) {
      final String genericRelation = signature.getName();
      final DomainType[] trueTypes;
      // The holder is consulted before its parent, so a relation known to both is checked against
      // the holder's types.
      if (holder.containsRelation(genericRelation)) {
        trueTypes = holder.getDomainTypes(genericRelation);
      }
      else if (holder.getParent().containsRelation(genericRelation)) {
        trueTypes = holder.getParent().getDomainTypes(genericRelation);
      }
      else {
        // Returning here stops the walk, so signatures after an unknown relation are not checked.
        return genericRelation;
      }
      if (trueTypes.length != signature.getTypes().length) {
        throw new DFAInternalException(Messages.getString(GenericDomainTypeUnifier.class.getName() + "-0") + genericRelation + Messages.getString(GenericDomainTypeUnifier.class.getName() + "-1") + scriptName + Messages.getString(GenericDomainTypeUnifier.class.getName() + "-2"));
      }
      for (int j = 0; j < trueTypes.length; j++) {
        final DomainType type = signature.getType(j);
        // Columns are compared by position: a signature (A, B) against stored types (A, C) passes
        // at j = 0 and throws at j = 1.
        if (!type.equals(trueTypes[j])) {
          throw new DFAInternalException(Messages.getString(GenericDomainTypeUnifier.class.getName() + "-6") + genericRelation + Messages.getString(GenericDomainTypeUnifier.class.getName() + "-7") + scriptName + Messages.getString(GenericDomainTypeUnifier.class.getName() + "-8"));
        }
      }
    }
    return null;
  }
}
