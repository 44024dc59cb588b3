/*
 * Looks up a domain by name for a given query node.
 */
package com.intellij.rml.dfa.scripts.rml

import com.intellij.rml.dfa.domains.Domain
import com.intellij.rml.dfa.scripts.rml.ast.QueryNode

interface DomainsPool {
  fun getDomain(node: QueryNode, name: String): Domain
}
