/*
 * Output statement. interpret walks printValues in order, picks the format from each element's
 * runtime class, and reads any relation from the variable manager at the moment it prints it. Each
 * element gets its own console.print call, and no separator is added between elements. The node
 * has no children: accept only calls the start and end hooks, and transform returns the node
 * unchanged without calling any transformer hook.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;
import com.intellij.rml.dfa.ui.console.Console;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Prints its values one after another to the console: a String as it is, a RelationPrintBundle as
 * the relation's tuples, a RelationCustomPrint as the text its function makes of the relation.
 */
public class StmtPrint extends Stmt {
  /**
   * A relation to print; domainNames name its columns.
   */
  public static class RelationPrintBundle {
    public final String relName;
    public final List<String> domainNames;

    public RelationPrintBundle(String relName, List<String> domainNames) {
      this.relName = relName;
      this.domainNames = domainNames;
    }

    @Override
    public String toString() {
      return relName + "(" + String.join(", ", domainNames) + ")";
    }
  }

  /**
   * function(relName, relation) gives the text to print.
   */
  public static class RelationCustomPrint {
    public final String relName;
    public final Function2<? super String, ? super IRelation, String> function;

    public RelationCustomPrint(String relName, Function2<? super String, ? super IRelation, String> function) {
      this.relName = relName;
      this.function = function;
    }

    @Override
    public String toString() {
      return "customFun(" + relName + ")";
    }
  }

  /**
   * Holds mixed element types. Anything that is neither a RelationPrintBundle nor a
   * RelationCustomPrint falls through to String.valueOf, so a null element prints as "null".
   */
  private final List<Object> printValues;

  public StmtPrint(List<Object> printValues, Context ctx) {
    super(ctx);
    this.printValues = new ArrayList<>(printValues);
  }

  public List<Object> getPrintValues() {
    return printValues;
  }

  @Override
  public void accept(StmtVisitor visitor) {
    // No child to descend into, so the start hook's result is not checked.
    visitor.visitPrintStart(this);
    visitor.visitPrintEnd(this);
  }

  @Override
  public Stmt transform(StmtTransformer visitor) {
    return this;
  }

  @Override
  public void interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                        UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    Console console = uiInstancesProvider.getConsole();
    for (Object value : printValues) {
      if (value instanceof RelationPrintBundle bundle) {
        // Each tuple prints as its attributes in parentheses, and all tuples print inside braces.
        // Two tuples p, q and r, s give {(p, q), (r, s)}, and an empty relation gives {}.
        Attribute[][] tuples = varManager.getRelation(bundle.relName, cancellation).getAttributes(symbolTable);
        console.print(Arrays.stream(tuples)
                        .map(tuple -> "(" + Arrays.stream(tuple).map(String::valueOf).collect(Collectors.joining(", ")) + ")")
                        .collect(Collectors.joining(", ", "{", "}")));
      }
      else if (value instanceof RelationCustomPrint custom) {
        // The function receives the name and the relation's current value, and its text is printed
        // as is.
        console.print(custom.function.invoke(custom.relName, varManager.getRelation(custom.relName, cancellation)));
      }
      else {
        console.print(String.valueOf(value));
      }
    }
  }

  @Override
  public String toLongString() {
    return "StmtPrint{" + printValues + '}';
  }

  @Override
  public String toShortString() {
    return "print(" + printValues.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
  }
}
