/*
 * Indexes records, their subtype links and their virtual methods by signature, then visits every
 * function body and builds a call graph from its static and resolved virtual callees. A virtual
 * call is resolved by walking up to the nearest ancestors that define the signature and down
 * through the receiver's record and its descendants, and the result is cached per call statement.
 * Records must be indexed before functions are visited, because resolution reads those maps.
 */
package com.intellij.rml.dfa.impl.ir

import com.intellij.rml.dfa.api.ir.IrProject
import com.intellij.rml.dfa.api.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.api.ir.ast.IrFunctionID
import com.intellij.rml.dfa.api.ir.ast.IrRecordDecl
import com.intellij.rml.dfa.api.ir.ast.IrRecordID
import com.intellij.rml.dfa.api.ir.ast.IrRecursiveVisitor
import com.intellij.rml.dfa.api.ir.ast.IrStatement
import com.intellij.rml.dfa.api.ir.ast.IrStaticCallStmt
import com.intellij.rml.dfa.api.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.api.ir.ast.IrVirtualCallStmt
import com.intellij.rml.dfa.api.ir.ast.IrVisitor
import com.intellij.rml.dfa.api.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.utils.graph.Graph
import com.intellij.rml.dfa.utils.graph.buildGraph
import com.intellij.util.containers.MultiMap

internal class IrProjectImpl(override val declarations: List<IrTopLevelDecl>) : IrProject {
    private val allFunctions = MultiMap<String, IrFunctionID>()

    private val recordIdToDecl = mutableMapOf<IrRecordID, IrRecordDecl>()
    /**
     * Maps each record to its direct sub records, the reverse of superRecords.
     */
    private val recordsHierarchy = MultiMap<IrRecordID, IrRecordID>()
    /**
     * Declared before init so that it already exists when the init visitor resolves virtual calls.
     */
    private val virtualResolveCache = mutableMapOf<IrVirtualCallStmt, List<IrFunctionID>>()

    override val callGraph: Graph<IrFunctionID>

    init {
        val calls = MultiMap<IrFunctionID, IrFunctionID>()
        declarations.filterIsInstance<IrRecordDecl>().forEach { recordDecl ->
            recordIdToDecl[recordDecl.name] = recordDecl
            recordDecl.superRecords.forEach {
                recordsHierarchy.putValue(it, recordDecl.name)
            }
            // Gathers every record's virtual methods under their signatures, the fallback when a
            // call has no declared receiver record.
            recordDecl.virtualMethods.forEach { (key, value) -> allFunctions.putValue(key, value) }
        }

        declarations.filterIsInstance<IrFunctionDecl>().forEach { functionDecl ->
            functionDecl.accept(
                object : IrRecursiveVisitor() {
                    override fun visitStaticCallStmt(stmt: IrStaticCallStmt) {
                        calls.putValue(functionDecl.name, stmt.callee)
                    }

                    override fun visitVirtualCallStmt(stmt: IrVirtualCallStmt) {
                        calls.putValues(functionDecl.name, getTargetsOfVirtualCall(stmt))
                    }
                }
            )
        }

        // Every declared function becomes a node even if it calls nothing; edges run from caller
        // to each collected callee.
        callGraph = buildGraph {
            for (function in declarations.filterIsInstance<IrFunctionDecl>()) {
                addNode(function.name)
            }
            for (decl in calls.keySet()) {
                calls[decl].forEach {
                    addEdge(decl, it)
                }
            }
        }
    }

    override fun accept(visitor: IrVisitor) = visitor.visitProject(this)
    override fun acceptChildren(visitor: IrVisitor) {
        declarations.forEach { it.accept(visitor) }
    }

    /**
     * Rewrites block instructions in place and returns this same object; callGraph and cached
     * virtual targets stay as computed at construction.
     */
    override fun mutate(stmtMutator: (IrStatement) -> IrStatement): IrProject {
        accept(object : IrRecursiveVisitor() {
            override fun visitBlock(block: IrCFGBlock) {
                block.instructions.replaceAll { stmtMutator(it) }
            }
        })

        return this
    }

    private fun processSuperRecords(
        record: IrRecordID, processed: MutableSet<IrRecordID>,
        signature: String, targets: MutableList<IrFunctionID>
    ) {
        val recordDecl = recordIdToDecl[record]!!
        // Each branch is climbed only until a super record defines the signature, so definitions
        // further up that branch are not added; processed stops revisits of shared ancestors, and
        // the starting record itself is not checked here.
        for (superRecord in recordDecl.superRecords) {
            if (processed.contains(superRecord)) continue
            processed.add(superRecord)
            val superDecl = recordIdToDecl[superRecord]!!
            val function = superDecl.virtualMethods[signature]
            if (function == null) {
                processSuperRecords(superRecord, processed, signature, targets)
            } else {
                targets.add(function)
            }
        }
    }

    private fun processSubRecords(
        record: IrRecordID, processed: MutableSet<IrRecordID>,
        signature: String, targets: MutableList<IrFunctionID>
    ) {
        // Adds the record's own definition, then recurses through all transitive sub records, so
        // overrides anywhere below are included.
        processed.add(record)
        val recordDecl = recordIdToDecl[record]!!
        recordDecl.virtualMethods[signature]?.let { targets.add(it) }
        for (subRecord in recordsHierarchy.get(record)) {
            if (processed.contains(subRecord)) continue
            processSubRecords(subRecord, processed, signature, targets)
        }
    }

    override fun getTargetsOfVirtualCall(callStmt: IrVirtualCallStmt): List<IrFunctionID> {
        // Example: C extends B extends A, A and C define the signature, and the receiver is
        // declared as B; the upward walk adds A's method and the downward walk adds C's, giving
        // [A's, C's].
        return virtualResolveCache.getOrPut(callStmt) {
            val receiverRecord = callStmt.receiverDeclaredRecord
            if (receiverRecord != null) {
                val res = mutableListOf<IrFunctionID>()
                processSuperRecords(receiverRecord, mutableSetOf(), callStmt.signature, res)
                processSubRecords(receiverRecord, mutableSetOf(), callStmt.signature, res)
                res
            } else {
                // With no declared receiver record, every method with this signature in any record
                // is a target.
                allFunctions[callStmt.signature].toList()
            }
        }
    }
}
