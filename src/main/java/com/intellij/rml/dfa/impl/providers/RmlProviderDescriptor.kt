package com.intellij.rml.dfa.impl.providers

import com.intellij.rml.dfa.BaseRelationKind

/**
 * What a provider is, as its symbol table needs to know: the global one, whose table takes the
 * attributes of global lookup, or a local one.
 */
typealias RmlProviderDescriptor = BaseRelationKind
