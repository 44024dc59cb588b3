package com.intellij.rml.dfa.scripts.rml
