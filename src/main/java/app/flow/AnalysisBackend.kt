/*
 * Builds, in the constructor, an index of every folder file that Language.detect recognises and
 * AnalyzerRegistry has an analyzer for, and then answers lookups from memory without reading the
 * disk again. Each accepted file's text and FunctionLocator are kept. A preorder walk of its tree
 * records a Symbol for each function and each named class. Call edges are worked out only on the
 * first edges call: each function's IR is built and its call sites are matched to symbols by name.
 */
package app.flow

import com.altatix.dataflow.ir.FunctionIr
import com.altatix.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path

/**
 * The code index of an open folder: its Kotlin, TypeScript, TSX and JavaScript files, each parsed
 * once, the functions and classes they declare, and the calls between them. Paths are relative to
 * the folder, with `/`.
 */
class AnalysisBackend(folder: Path) {
    /** A function ([callable]) or a class, named [name], declared in [file] on lines [startLine]..[endLine]. */
    data class Symbol(
        val id: String,
        val name: String,
        val owner: String,
        val file: String,
        val startLine: Int,
        val endLine: Int,
        val callable: Boolean,
    ) {
        /** "owner.name", or just the name when the owner is blank. */
        val qualifiedName: String get() = if (owner.isBlank()) name else "$owner.$name"
    }

    /** A call from the symbol [from] to the symbol [to], made on [line] of the caller and named [label]. */
    data class Edge(
        val id: String,
        val type: String,
        val from: String,
        val to: String,
        val line: Int,
        val label: String,
        val confidence: String,
    )

    private val texts = HashMap<String, String>()
    private val units = HashMap<String, FunctionLocator>()
    private val symbols = ArrayList<Symbol>()
    private val functionNodes = HashMap<String, SyntaxNode>()
    private val byId = HashMap<String, Symbol>()

    init {
        /**
         * Files.walk is closed by use, and sorting the paths fixes the order of symbols and of
         * edge ids, so it is the same on every run.
         */
        Files.walk(folder).use { files ->
            files.filter { Files.isRegularFile(it) }.sorted().forEach { file ->
                val path = folder.relativize(file).joinToString("/")
                // The file is read at most once, and never if the detector turns it down without
                // asking for its text.
                val text = lazy { String(Files.readAllBytes(file), Charsets.UTF_8) }
                Language.detect(path) { text.value }?.let { index(path, it, text.value) }
            }
        }
        symbols.associateByTo(byId) { it.id }
    }

    /**
     * When the language has no analyzer, nothing is recorded, not even the text, so sourceText
     * gives null for that file.
     */
    private fun index(path: String, language: Language, text: String) {
        val rules = AnalyzerRegistry.analyzerFor(language) ?: return
        val unit = FunctionLocator(path, language, text)
        texts[path] = text
        units[path] = unit
        for (node in unit.tree.root().nodes()) {
            val callable = node.type() in rules.functionTypes()
            if (!callable && node.type() !in rules.nameBearingTypes()) continue
            // A function without a name keeps an empty one; a class without one is no symbol.
            val name = (if (callable) unit.nodeName(node).orEmpty() else rules.typeName(node, unit.tree)) ?: continue
            // Only the nearest name-bearing ancestor counts: if it has no name, the owner is empty
            // rather than the name of a class farther out.
            val owner = node.ancestors().firstOrNull { it.type() in rules.nameBearingTypes() }
                ?.let { rules.typeName(it, unit.tree) }.orEmpty()
            // The start byte keeps apart two declarations that begin on the same line.
            val symbol = Symbol("$path:${node.startLine()}:${node.startByte}", name, owner, path, node.startLine(), node.endLine(), callable)
            symbols += symbol
            if (callable) functionNodes[symbol.id] = node
        }
    }

    /** Every call edge: a call site naming exactly one function in the folder, or naming a class. */
    private val allEdges: List<Edge> by lazy {
        val byName = symbols.groupBy { it.name }
        buildList {
            for (caller in symbols.filter { it.callable }) {
                for (site in functionIr(caller).sites) {
                    val named = byName[site.name].orEmpty()
                    // A function is linked only when it is the single callable with that name.
                    // With two load functions in different files, a call to load gets no function
                    // edge. Classes with that name are linked however many share it.
                    val functions = named.filter { it.callable }.takeIf { it.size == 1 }.orEmpty()
                    for (callee in functions + named.filter { !it.callable }) {
                        // size counts the edges added so far, so ids run call:0, call:1 and so on,
                        // in caller order and then site order.
                        add(Edge("call:$size", "call", caller.id, callee.id, site.line, site.name, "unique-name"))
                    }
                }
            }
        }
    }

    private fun functionIr(symbol: Symbol): FunctionIr =
        units.getValue(symbol.file).buildFunctionIr(functionNodes.getValue(symbol.id), symbol.id, symbol.qualifiedName)

    /** The text of the file at [path], or null when the folder has no such file. */
    fun sourceText(path: String): String? = texts[path]

    fun node(id: String): Symbol? = byId[id]

    fun symbolsIn(file: String): List<Symbol> = symbols.filter { it.file == file }

    /** The symbols called [name], those in [path] first. */
    fun findSymbols(name: String, path: String): List<Symbol> =
        symbols.filter { it.name == name }.sortedBy { it.file != path }

    /** The call edges out of the symbol [id], or into it. */
    fun edges(id: String, outgoing: Boolean): List<Edge> =
        allEdges.filter { (if (outgoing) it.from else it.to) == id }
}
