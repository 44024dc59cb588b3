/*
 * Empty DomainElementType subclass; its only role is being a distinct type.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.DomainElementType

class Node : DomainElementType()
