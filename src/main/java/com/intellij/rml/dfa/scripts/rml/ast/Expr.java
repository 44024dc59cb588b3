/*
 * Evaluates script conditions to integers, treating nonzero as true. Each node's interpret reads
 * only what it needs: a constant returns its value, Var reads the current control variable, and
 * the relation checks fetch relations from the runtime variables manager with the cancellation.
 * Not, And and Or recurse into their operands with the same arguments. The logical nodes return 1
 * or 0 whatever values their operands give, and toLongString reuses the short form.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.PrettyPrintable;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

import java.util.Arrays;

/**
 * An integer expression over control variables and relations, used as a condition: nonzero is
 * true. The kinds are nested below.
 */
public abstract class Expr implements PrettyPrintable {
  /**
   * Every argument is passed down to the operands unchanged; the kinds here read only the
   * variables manager and the cancellation.
   */
  public abstract int interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation,
                                DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable);

  @Override
  public String toLongString() {
    // The long and short forms are the same unless a kind overrides this method.
    return toShortString();
  }

  /**
   * A constant; booleans are 1 and 0.
   */
  public static class Const extends Expr {
    private final int value;

    public Const(int value) {
      this.value = value;
    }

    @Override
    public int interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation,
                         DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable) {
      // Stateless: the value fixed when the node was built is returned on every evaluation.
      return value;
    }

    @Override
    public String toShortString() {
      return String.valueOf(value);
    }
  }

  /**
   * The value of a control variable or option.
   */
  public static class Var extends Expr {
    private final String name;

    public Var(String name) {
      this.name = name;
    }

    @Override
    public int interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation,
                         DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable) {
      // The variable is read at each evaluation, so a condition evaluated again after the variable
      // changes gives the new value.
      return varManager.getVariable(name);
    }

    @Override
    public String toShortString() {
      return name;
    }
  }

  /**
   * 1 when the two relations hold the same tuples.
   */
  public static class RelationsEqual extends Expr {
    /**
     * These are relation names, looked up only when the condition is evaluated.
     */
    private final String left;
    private final String right;

    public RelationsEqual(String left, String right) {
      this.left = left;
      this.right = right;
    }

    @Override
    public int interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation,
                         DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable) {
      // Both sides are read through the variables manager with the same cancellation before the
      // check below.
      IRelation l = varManager.getRelation(left, cancellation);
      IRelation r = varManager.getRelation(right, cancellation);
      // Relations over other domains cannot be equal, and IRelation.equals would throw for them.
      return Arrays.equals(l.getDomains(), r.getDomains()) && l.equals(r) ? 1 : 0;
    }

    @Override
    public String toShortString() {
      return left + " == " + right;
    }
  }

  /**
   * 1 when the relation holds a tuple.
   */
  public static class RelationNotEmpty extends Expr {
    private final String relName;

    public RelationNotEmpty(String relName) {
      this.relName = relName;
    }

    @Override
    public int interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation,
                         DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable) {
      return varManager.getRelation(relName, cancellation).isEmpty() ? 0 : 1;
    }

    @Override
    public String toShortString() {
      return relName + " != false";
    }
  }

  /**
   * Logical negation that maps any nonzero value to 0 and 0 to 1: an operand of 5 gives 0.
   */
  public static class Not extends Expr {
    private final Expr operand;

    public Not(Expr operand) {
      this.operand = operand;
    }

    @Override
    public int interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation,
                         DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable) {
      return operand.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable) != 0 ? 0 : 1;
    }

    @Override
    public String toShortString() {
      // The operand is wrapped in parentheses so that the printed negation covers all of it.
      return "!(" + operand.toShortString() + ")";
    }
  }

  /**
   * Evaluates right only when left is true.
   */
  public static class And extends Expr {
    private final Expr left;
    private final Expr right;

    public And(Expr left, Expr right) {
      this.left = left;
      this.right = right;
    }

    @Override
    public int interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation,
                         DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable) {
      // Java's && skips right when left is 0, so right's relation lookups are not made; nonzero
      // results are folded to 1, so 2 and 3 give 1.
      return left.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable) != 0 &&
             right.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable) != 0 ? 1 : 0;
    }

    @Override
    public String toShortString() {
      // Each binary form is fully parenthesized so that nested conditions print without ambiguity.
      return "(" + left.toShortString() + " && " + right.toShortString() + ")";
    }
  }

  /**
   * Evaluates right only when left is false.
   */
  public static class Or extends Expr {
    private final Expr left;
    private final Expr right;

    public Or(Expr left, Expr right) {
      this.left = left;
      this.right = right;
    }

    @Override
    public int interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation,
                         DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable) {
      // Java's || skips right when left is nonzero; 0 and 7 give 1, and 0 and 0 give 0.
      return left.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable) != 0 ||
             right.interpret(relMgr, varManager, cancellation, domainsPool, uiInstancesProvider, symbolTable) != 0 ? 1 : 0;
    }

    @Override
    public String toShortString() {
      return "(" + left.toShortString() + " || " + right.toShortString() + ")";
    }
  }
}
