/*
 * No-op statement visitor whose Start hooks all return true, so nodes visit their children, and
 * whose End hooks do nothing. StmtWhile shows the order: Start, then the body only if Start
 * returned true, then End in either case.
 */
package com.intellij.rml.dfa.scripts.rml.ast;

public class StmtVisitor extends RelExprVisitor {
    /**
     * If statements have only this single hook here, with no matching End hook.
     */
    public boolean visitIf(StmtIf stmt) {
        return true;
    }

    /**
     * Returning false skips the node's children, but the matching End hook still runs.
     */
    public boolean visitRelAssignStart(StmtRelAssign stmt) {
        return true;
    }
    public void visitRelAssignEnd(StmtRelAssign stmt) {}

    public boolean visitPrintStart(StmtPrint stmt) {
        return true;
    }
    public void visitPrintEnd(StmtPrint stmt) {}

    public boolean visitIncrementalizeStart(StmtIncrementalize stmt) {
         return true;
    }
    public void visitIncrementalizeEnd(StmtIncrementalize stmt) {}

    public boolean visitRepeatStart(StmtRepeat stmt) {
        return true;
    }
    public void visitRepeatEnd(StmtRepeat stmt) {}

    public boolean visitStabilizeStart(StmtStabilize stmt) {
        return true;
    }
    public void visitStabilizeEnd(StmtStabilize stmt) {}

    public boolean visitWhileStart(StmtWhile stmt) {
        return true;
    }
    public void visitWhileEnd(StmtWhile stmt) {}
}
