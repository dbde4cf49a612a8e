package app.flow

import com.altatix.dataflow.cfg.Expr
import com.altatix.dataflow.cfg.Shape

// The node-type and naming details of one source language that the function
// IR depends on.
interface LanguageRules {
    // Node types treated as functions.
    fun functionTypes(): Set<String>

    // Node types that carry a function's name and parameters directly.
    fun nameBearingTypes(): Set<String>

    // Names declared by a node.
    fun extractNames(node: SyntaxNode, tree: SourceText): List<String>

    // Name groups a declaration introduces; by default each name stands alone.
    fun extractNameLists(node: SyntaxNode, tree: SourceText): List<List<String>> =
        extractNames(node, tree).map { listOf(it) }

    // Whether a node is any function node, plain or name-bearing.
    fun isFunctionNode(node: SyntaxNode): Boolean =
        node.type() in functionTypes() || node.type() in nameBearingTypes()

    fun resolveTarget(node: SyntaxNode, tree: SourceText): Pair<SyntaxNode, Boolean>?

    /**
     * Source text of a node, which names are compared against exactly.
     */
    fun nodeText(node: SyntaxNode, tree: SourceText): String?

    /**
     * Used as the input set of a built function IR.
     */
    fun collectIdentifiers(node: SyntaxNode, tree: SourceText): Set<String>

    fun buildShape(node: SyntaxNode, tree: SourceText): Shape

    fun buildExpr(node: SyntaxNode, tree: SourceText): Expr

    /**
     * Searched for a qualified name when locating a definition.
     */
    fun collectReferences(node: SyntaxNode, tree: SourceText): List<String>
}
