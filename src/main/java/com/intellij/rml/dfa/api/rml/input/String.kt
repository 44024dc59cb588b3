/*
 * Empty DomainElementType subclass that shadows kotlin.String for code in this package.
 */
package com.intellij.rml.dfa.api.rml.input

import com.intellij.rml.dfa.scripts.rml.dsl.lang.DomainElementType

class String : DomainElementType()
