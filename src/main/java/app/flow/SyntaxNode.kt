/*
 * Forms a tree that is filled through add while a parse is converted, then answers navigation
 * queries. Each node keeps two child lists: every child, for lookups by field name or type, and
 * the named children, used by traversal, siblings and children(). Anonymous tokens can therefore
 * be found by child and field but are never yielded by nodes().
 */
package app.flow

/**
 * One node of a parsed file, built once per tree node when the text is parsed, so nodes compare
 * with `===`. Offsets index the file's UTF-8 bytes; lines are one-based.
 */
class SyntaxNode internal constructor(
    private val type: String,
    val startByte: Int,
    val endByte: Int,
    private val startLine: Int,
    private val endLine: Int,
    private val named: Boolean,
    private val extra: Boolean,
    val isError: Boolean,
) {
    private var parent: SyntaxNode? = null
    private var fieldName: String? = null
    /** Every child, named or not, for field lookups. */
    private val all = ArrayList<SyntaxNode>()
    private val namedChildren = ArrayList<SyntaxNode>()

    /**
     * Sets the back-link and field name that parent(), ancestors() and fieldName() read. Anonymous
     * children go only into all.
     */
    internal fun add(child: SyntaxNode, field: String?) {
        child.parent = this
        child.fieldName = field
        all.add(child)
        if (child.named) namedChildren.add(child)
    }

    fun type(): String = type

    /** The named children, comments included. */
    fun children(): List<SyntaxNode> = namedChildren

    /** The first child whose type or field name is one of [keys]. */
    fun child(vararg keys: String): SyntaxNode? = all.firstOrNull { it.type in keys || it.fieldName in keys }

    fun field(name: String): SyntaxNode? = all.firstOrNull { it.fieldName == name }

    fun fieldChildren(name: String): List<SyntaxNode> = all.filter { it.fieldName == name }

    /** This node's field in its parent, or null. */
    fun fieldName(): String? = fieldName

    fun parent(): SyntaxNode? = parent

    /** The next named child of the same parent. */
    fun nextSibling(): SyntaxNode? = parent?.namedChildren?.let { siblings -> siblings.getOrNull(siblings.indexOf(this) + 1) }

    fun startLine(): Int = startLine

    fun endLine(): Int = endLine

    /** A comment. */
    fun isTrivia(): Boolean = extra

    /** This node and every named node below it, parents before children. */
    fun nodes(): Sequence<SyntaxNode> = sequence {
        // A stack holds pending nodes, and pushing children last-first makes the first child pop
        // next, so the walk is preorder without recursion. For a root with named children A and B,
        // where A has child C, the order is root, A, C, B.
        val pending = ArrayDeque(listOf(this@SyntaxNode))
        while (pending.isNotEmpty()) {
            val node = pending.removeLast()
            yield(node)
            for (i in node.namedChildren.lastIndex downTo 0) pending.addLast(node.namedChildren[i])
        }
    }

    /** The nodes above this one, nearest first. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }
}
