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

    fun functionBody(node: SyntaxNode, tree: SourceText): Pair<SyntaxNode, Boolean>?

    /**
     * The name of a name-bearing (class-like) node, which names are compared against exactly.
     */
    fun typeName(node: SyntaxNode, tree: SourceText): String?

    /**
     * The field names of a name-bearing node, read as the fields of the functions inside it.
     */
    fun fieldNames(node: SyntaxNode, tree: SourceText): Set<String>

    fun buildShape(node: SyntaxNode, tree: SourceText): Shape

    fun buildExpr(node: SyntaxNode, tree: SourceText): Expr

    /**
     * The names a node declares, searched for a qualified name when locating a definition.
     */
    fun declaredNames(node: SyntaxNode, tree: SourceText): List<String>
}
