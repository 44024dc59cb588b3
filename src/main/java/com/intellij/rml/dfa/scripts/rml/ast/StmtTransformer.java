/*
 * Default statement transformer in which each per-kind hook passes to transformStmt, which returns
 * the statement unchanged. A subclass overrides transformStmt to act on every kind, or one hook to
 * act on a single kind; StmtWhile calls its hook after transforming its body.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

public class StmtTransformer extends RelExprTransformer {
    /**
     * The returned statement replaces the node in its parent, as StmtWhile does when it assigns
     * the result to its body.
     */
    public Stmt transformStmt(Stmt stmt) {
        return stmt;
    }

    public Stmt transformIf(StmtIf stmt) {
        return transformStmt(stmt);
    }

    public Stmt transformIncrementalize(StmtIncrementalize stmt) {
         return transformStmt(stmt);
    }

    public Stmt transformList(StmtList stmt) {
        return transformStmt(stmt);
    }

    public Stmt transformRelAssign(StmtRelAssign stmt) {
        return transformStmt(stmt);
    }

    public Stmt transformRepeat(StmtRepeat stmt) {
        return transformStmt(stmt);
    }

    public Stmt transformStabilize(StmtStabilize stmt) {
        return transformStmt(stmt);
    }

    public Stmt transformWhile(StmtWhile stmt) {
        return transformStmt(stmt);
    }
}
