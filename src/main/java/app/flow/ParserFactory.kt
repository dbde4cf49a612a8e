/*
 * Parses text with a fresh tree-sitter parser for the language and copies the result into
 * SyntaxNodes, so later code never holds tree-sitter nodes. Rows become one-based lines. Byte
 * offsets index the text's UTF-8 bytes, which match the array handed to SourceText.
 */
package app.flow

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/** Parses source text with the tree-sitter grammar of a language, picked by its id. */
object ParserFactory {
    /**
     * Any id other than these four throws IllegalArgumentException before parsing starts.
     */
    private fun grammar(languageId: String): TSLanguage = when (languageId) {
        "kotlin" -> TreeSitterKotlin()
        "typescript" -> TreeSitterTypescript()
        "tsx" -> TreeSitterTsx()
        "javascript" -> TreeSitterJavascript()
        else -> throw IllegalArgumentException("No grammar for $languageId.")
    }

    fun parse(languageId: String, text: String): SourceText {
        val parser = TSParser()
        parser.setLanguage(grammar(languageId))
        val tree = parser.parseStringEncoding(null, text, TSInputEncoding.TSInputEncodingUTF8)
        return SourceText(text.toByteArray(Charsets.UTF_8), convert(tree.rootNode))
    }

    private fun convert(node: TSNode): SyntaxNode {
        val built = SyntaxNode(
            node.type, node.startByte, node.endByte, node.startPoint.row + 1, node.endPoint.row + 1,
            node.isNamed, node.isExtra, node.isError,
        )
        // Every child is copied, anonymous ones included, with its field name; the recursion goes
        // as deep as the tree.
        for (i in 0 until node.childCount) built.add(convert(node.getChild(i)), node.getFieldNameForChild(i))
        return built
    }
}
