/*
 * Holds a parsed file's bytes and root node and maps byte offsets back to one-based lines.
 */
package app.flow

/** A parsed file: its UTF-8 bytes and its tree of [SyntaxNode]s. */
class SourceText internal constructor(private val bytes: ByteArray, private val root: SyntaxNode) {
    /** The byte offset at which each line starts. */
    private val lineStarts: IntArray by lazy {
        val starts = arrayListOf(0)
        bytes.forEachIndexed { i, b -> if (b == '\n'.code.toByte()) starts.add(i + 1) }
        starts.toIntArray()
    }

    fun root(): SyntaxNode = root

    fun bytes(): ByteArray = bytes

    fun textOf(node: SyntaxNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

    /** The one-based line that holds the byte at [offset]. */
    fun lineAt(offset: Int): Int {
        val found = lineStarts.binarySearch(offset)
        return if (found >= 0) found + 1 else -found - 1
    }
}
