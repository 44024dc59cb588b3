// Stand-in for the IDE platform (not the platform): an element with a name, such as a declaration.
package com.intellij.psi;

public interface PsiNamedElement extends PsiElement {
  String getName();
}
