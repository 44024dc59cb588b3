/*
 * AST node for a loop with an integer condition and one body statement. Visitor and transformer
 * traversal pass through to the body. When interpreted, it runs the body against the shared
 * relation, variable and symbol managers; only the body receives the profile manager, because the
 * condition's interpret takes none.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.scripts.rml.DomainsPool;
import com.intellij.rml.dfa.scripts.rml.RuntimeVariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.RmlProfileManager;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

public class StmtWhile extends Stmt {
    private final Expr cond;
    /**
     * Not final because transform replaces the body with the transformer's result.
     */
    private Stmt stmt;

    public StmtWhile(Expr cond, final Stmt stmt, final Context context) {
        super(context, stmt);
        this.cond = cond;
        this.stmt = stmt;
    }

    @Override
    public void accept(StmtVisitor visitor) {
        // A false Start prunes the body, but End still fires, so Start and End calls stay paired.
        if (visitor.visitWhileStart(this)) {
            stmt.accept(visitor);
        }
        visitor.visitWhileEnd(this);
    }

    @Override
    public Stmt transform(StmtTransformer transformer) {
        // The body is transformed first, so transformWhile sees the already transformed child
        // (post-order).
        this.stmt = this.stmt.transform(transformer);
        return transformer.transformWhile(this);
    }

    @Override
    public void interpret(final IRelationsManager relationsManager, final RuntimeVariablesManager variablesManager, Cancellation cancellation, DomainsPool domainsPool, UIInstancesProvider uiInstancesProvider, SymbolTable symbolTable, RmlProfileManager profileManager) {
        // The condition is evaluated again before every pass; any nonzero result continues and
        // zero stops, so a false condition at the start runs the body zero times.
        while (cond.interpret(relationsManager, variablesManager, cancellation, domainsPool, uiInstancesProvider, symbolTable) != 0) {
            // Checked once per pass before the body, which lets a long loop be cancelled between
            // iterations.
            cancellation.checkCancelled();
            stmt.interpret(relationsManager, variablesManager, cancellation, domainsPool, uiInstancesProvider, symbolTable, profileManager);
        }
    }

    @Override
    public String toLongString() {
        return "StmtWhile{" +
                "cond=" + cond.toLongString() +
                ", stmt=" + stmt.toLongString() +
                '}';
    }
}
