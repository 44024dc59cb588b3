/*
 * Evaluates a reference to a stored relation whose columns are bound by position, each by a domain
 * name, an attribute value, a wildcard or a regular-expression pattern. interpret returns a clone
 * of the cached result when caching is allowed. Otherwise applyParameters builds the relation, and
 * a clone of it is stored under getResultCacheRelName. applyParameters copies the stored relation,
 * then renames every column in one call when all flags are DOMAIN. Otherwise it handles columns
 * from last to first, renaming, restricting or quantifying each by its flag and killing each
 * replaced intermediate.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.domains.Domain;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

public class RelExprVar extends RelExpr {
  /**
   * These flags tell how values[i] binds column i: DOMAIN names a runtime domain, ATTRIBUTE names
   * an attribute resolved through the symbol table, UNDERSCORE is a wildcard, and REGEXP is a
   * pattern matched against the column.
   */
  public final static int DOMAIN = 0;
  public final static int ATTRIBUTE = 1;
  public final static int UNDERSCORE = 2;
  public final static int REGEXP = 3;
  private final String relname;
  /**
   * values and flags are parallel arrays indexed by column position of the stored relation.
   */
  private final String[] values;
  private final int[] flags;
  /**
   * True only when every flag is DOMAIN, which lets applyParameters rename all columns with a
   * single fastRename call.
   */
  private boolean fastRename;

  public RelExprVar(String relname, String[] values, int[] flags, Context ctx) {
    super(ctx);
    this.relname = relname;
    this.values = values;
    this.flags = flags;
    this.fastRename = true;
    // For example, flags {DOMAIN, ATTRIBUTE} clears the flag, while an empty flags array leaves it
    // true.
    for (int flag : flags)
      if (flag != DOMAIN) {
        fastRename = false;
        break;
      }
  }

  /**
   * Every value is taken as a domain name, so the fast rename path always applies.
   */
  public RelExprVar(String relname, String[] values, Context ctx) {
    super(ctx);
    this.relname = relname;
    this.values = values;
    this.fastRename = true;
    flags = new int[values.length];
    Arrays.fill(flags, DOMAIN);
  }

  public String getRelName() {
    return relname;
  }

  public String[] getValues() {
    return values;
  }

  public int[] getFlags() {
    return flags;
  }

  public int getValuesCnt() {
    return values.length;
  }

  public String getValue(int i) {
    return values[i];
  }

  public int getFlag(int i) {
    return flags[i];
  }

  @Override
  public void accept(RelExprVisitor visitor) {
    visitor.visitVar(this);
  }

  @Override
  public RelExpr transform(RelExprTransformer visitor) {
    return visitor.transformVar(this);
  }

  @Override
  public Domain[] getDomains(RuntimeVariablesManager varManager, DomainsPool domainsPool) {
    List<Domain> domains = new ArrayList<>();
    // Only DOMAIN positions contribute; values {a, x, b} with flags {DOMAIN, UNDERSCORE, DOMAIN}
    // yield the domains of a and b.
    for (int i = 0; i < values.length; i++) {
      if (flags[i] == DOMAIN)
        domains.add(varManager.getDomain(values[i]));
    }
    return domains.toArray(new Domain[0]);
  }

  @Override
  public IRelation interpret(IRelationsManager relMgr, RuntimeVariablesManager varManager, Cancellation cancellation, DomainsPool domainsPool,
                             UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
    IRelation res = varManager.getRelation(getResultCacheRelName(), cancellation);
    if (canBeCached && res != null) {
      // A clone is returned, so a caller that kills its result leaves the cached relation alive.
      return res.getClone();
    }
    // interpret always passes removeDomains as true, so the ATTRIBUTE, REGEXP and UNDERSCORE
    // columns are eliminated rather than kept.
    res = applyParameters(relMgr, varManager, cancellation, symbolTable, true);
    // The result is stored even when canBeCached is false; only the lookup above depends on it.
    varManager.storeRelation(getResultCacheRelName(), res.getClone());
    return res;
  }

  public IRelation applyParameters(IRelationsManager relMgr,
                                          RuntimeVariablesManager varManager,
                                          Cancellation cancellation, SymbolTable symbolTable, boolean removeDomains) {
    IRelation res = relMgr.makeRepositoryRelation(varManager.getRelation(relname, cancellation), relname);
    if (fastRename) {
      Domain[] domains = new Domain[values.length];
      for (int i = 0; i < domains.length; i++)
        domains[i] = varManager.getDomain(values[i]);
      IRelation oldRes = res;
      res = res.fastRename(domains, cancellation);
      oldRes.kill();
    } else {
      // Walking from the last position down keeps index i pointing at its original column, even if
      // handling a later column removed that column.
      for (int i = values.length - 1; i >= 0; i--) {
        IRelation oldRes = res;

        if (flags[i] == ATTRIBUTE) {
          Domain domain = res.getDomain(i);
          // The attribute name is resolved to an integer within the type of the column's domain.
          int attr = symbolTable.getAttributeInt(domain.getType(), values[i]);
          if (removeDomains)
            res = res.project(i, attr, cancellation);
          else {
            // The kept column is renamed to the domain named relname followed by i, e.g. column 2
            // of relation R becomes R2, and is then narrowed to the single attribute value.
            Domain d = varManager.getDomain(relname + i);
            res = res.rename(i, d, cancellation);
            res = res.unsafeIntersect(relMgr.makeSingleTuple(d, attr), cancellation);
          }
        } else if (flags[i] == REGEXP) {
          // This set holds the values of column i's domain that match the pattern in values[i].
          IRelation rset = relMgr.makeRegExprSet(res.getDomain(i), values[i], cancellation);
          if (removeDomains)
            res = res.relprod(rset, res.getDomain(i), cancellation);
          else {
            Domain d = varManager.getDomain(relname + i);
            res = res.rename(i, d, cancellation);
            res = res.unsafeIntersect(rset, cancellation);
          }
          // The pattern set is killed in both branches once it has been used.
          rset.kill();
        } else if (flags[i] == UNDERSCORE) {
          // With removeDomains the wildcard column is quantified away; otherwise it is kept
          // unconstrained under relname followed by i.
          if (removeDomains)
            res = res.exists(i, cancellation);
          else {
            Domain d = varManager.getDomain(relname + i);
            res = res.rename(i, d, cancellation);
          }
        } else if (flags[i] == DOMAIN) {
          res = res.rename(i, varManager.getDomain(values[i]), cancellation);
        }
        // The input of every step, DOMAIN renames included, is killed once the step's output
        // exists.
        oldRes.kill();
      }
    }
    return res;
  }

  /**
   * Reads the stored relation's own domains, not the ones the columns are renamed to.
   */
  public Domain getDomain(RuntimeVariablesManager varManager, int pos) {
    return varManager.getRelationDomains(relname)[pos];
  }
  public String getDomainName(int pos) {
    // ATTRIBUTE, REGEXP and UNDERSCORE positions all report "_".
    return flags[pos] == DOMAIN ? values[pos] : "_";
  }

  @Override
  public String toLongString() {
    return "RelExprVar{" +
        "relname='" + relname + '\'' +
        ", values=" + Arrays.toString(values) +
        ", flags=" + Arrays.toString(flags) +
        ", fastRename=" + fastRename +
        '}';
  }

  @Override
  public String toShortString() {
    // Unlike getDomainName, only UNDERSCORE prints as "_", and ATTRIBUTE and REGEXP values print
    // verbatim.
    return relname + "(" + IntStream.range(0, values.length)
                                     .mapToObj(i -> (flags[i] == UNDERSCORE ? "_" : values[i]))
                                     .collect(StringUtil.joining()) + ")";
  }
}
