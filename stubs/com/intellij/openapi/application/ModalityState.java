// Stand-in for the IDE platform (not the platform): the host has no modal dialogs of its own, so there is one state.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState DEFAULT = new ModalityState();

  private ModalityState() {
  }

  public static ModalityState defaultModalityState() {
    return DEFAULT;
  }
}
