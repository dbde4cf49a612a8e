// Stand-in for the maker's source-parser module, which no registry serves: the languages the flow
// tools read, picked by a file's ending. Only the members the project calls.
package com.altatix.sourceparser

enum class Language(val id: String, val label: String, private val endings: Set<String>) {
    KOTLIN("kotlin", "Kotlin", setOf("kt", "kts")),
    TYPESCRIPT("typescript", "TypeScript", setOf("ts", "mts", "cts")),
    TSX("tsx", "TSX", setOf("tsx")),
    JAVASCRIPT("javascript", "JavaScript", setOf("js", "jsx", "mjs", "cjs"));

    companion object {
        /** The language of [path] by its ending, or null for any other file; [content] is not read. */
        fun detect(path: String, content: () -> String): Language? {
            val ending = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            return entries.firstOrNull { ending in it.endings }
        }
    }
}
