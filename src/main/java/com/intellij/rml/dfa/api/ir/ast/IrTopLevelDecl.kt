package com.intellij.rml.dfa.api.ir.ast

/**
 * A declaration at program level: a function or a record. Its name is the scope of the
 * declarations nested in it.
 */
interface IrTopLevelDecl : IrDeclaration
