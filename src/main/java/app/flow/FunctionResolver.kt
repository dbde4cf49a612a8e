package app.flow

import com.altatix.dataflow.ir.FunctionIr
import com.altatix.dataflow.trace.CallerSite
import com.altatix.sourceparser.Language

/**
 * A [FlowAnalyzer] mapping a function id onto the [FunctionIr] that the tracing primitives operate on,
 * by joining two stores:
 *
 *  - **id → location** from the flow graph, whose node carries the function's file + line span;
 *  - **location → body** from a [FunctionLocator] over the source at that file.
 *
 * It also resolves the *calls inside* a function to the ids of their callees ([getLineNames]),
 * by querying the outgoing edges of [AnalysisBackend] and aligning this function's call sites with the
 * returned edges by source line and name.
 *
 * Parsed units and resolved functions are cached per resolver in [unitCache] and [functionCache].
 */
class FunctionResolver(private val backend: AnalysisBackend) : FlowAnalyzer {

  /** parsed unit per *path* (or `null` if unparseable/unanalyzable). */
  private val unitCache = HashMap<String, FunctionLocator?>()
  /**
   * A stored null counts as absent for getOrPut, so a function that failed to resolve is looked up
   * again on every call. The same holds for unitCache.
   */
  private val functionCache = HashMap<String, FunctionIr?>()

  /**
   * Loads and parses the source at [path]; null when there is no text, no known language, no analyzer
   * for that language, or the parse fails.
   */
  private fun loadUnit(path: String): FunctionLocator? =
    unitCache.getOrPut(path) {
      val text = backend.sourceText(path)
      text?.let { content ->
        Language.detect(path) { content }?.let { lang ->
          if (AnalyzerRegistry.analyzerFor(lang) == null) null
          else runCatching { FunctionLocator(path, lang, content) }.getOrNull()
        }
      }
    }

  override fun findFunction(id: String): FunctionIr? =
    functionCache.getOrPut(id) {
      val endpoint = backend.node(id)
      if (endpoint == null) null
      else {
        // Qualified name is "owner.label", or just the label when the owner is blank.
        val qualified = if (endpoint.owner.isBlank()) endpoint.label else "${endpoint.owner}.${endpoint.label}"
        loadUnit(endpoint.file)?.findFunctionAt(id, qualified, endpoint.startLine, endpoint.endLine)
      }
    }

  override fun findFunctionAt(file: String, line: Int): FunctionIr? =
    backend
      .symbolsIn(file)
      .filter { it.callable && it.endLine >= line && it.startLine <= line }
      .sortedWith(compareBy { it.endLine - it.startLine })
      .firstNotNullOfOrNull { findFunction(it.id) }

  /** Maps each call site index in [function] to the id of the callee of the matching outgoing call edge. */
  override fun getLineNames(function: String): Map<Int, String> {
    val ir = findFunction(function) ?: return emptyMap()
    val payoffs = HashMap<Int, String>()
    backend
      .edges(function, outgoing = true)
      .filter { it.type == "call" }
      .sortedWith(compareBy({ confidenceRank(it.confidence) }, { it.line }, { it.id }))
      .forEach { edge ->
        val name = edge.label.substringBefore('(').trim()
        // A site matches on either the edge label or the callee node's label, each cut at '('. An
        // empty name never matches.
        val calleeName = backend.node(edge.to)?.label?.substringBefore('(')?.trim().orEmpty()
        val candidates =
          ir.sites
            .filter { it.line == edge.line && ((name.isNotEmpty() && it.name == name) || (calleeName.isNotEmpty() && it.name == calleeName)) }
        // Only a site not yet mapped is taken, so repeated calls of one name on a line map to
        // separate edges. Edges are visited in confidence order, so "compiler" edges claim sites
        // first and keep them.
        val site = candidates.firstOrNull { it.index !in payoffs }
        if (site != null) payoffs[site.index] = edge.to
      }
    return payoffs
  }

  /** Map a confidence label to a rank for call-edge ordering — lower sorts first. */
  private fun confidenceRank(confidence: String): Int =
    when (confidence) {
      "compiler" -> 0
      "unique-name" -> 2
      else -> 1
    }

  override fun findCallers(function: String): List<CallerSite> =
    backend
      .edges(function, outgoing = false)
      .filter { it.type == "call" }
      .sortedWith(compareBy({ confidenceRank(it.confidence) }, { it.from }, { it.line }))
      .map { CallerSite(it.from, it.line, it.label.substringBefore('(').trim().ifEmpty { null }) }
      .distinct()

  override fun findFunctionsBySymbol(file: String, name: String, symbol: String?): List<FunctionIr> {
    // Insertion order sets the search order: resolved file first, then name, then caller files.
    // Repeats are dropped.
    val origins = LinkedHashSet<String>()
    resolveFile(file, name, symbol)?.let { origins += it }
    origins += name
    // Also search the files of up to 16 callers of the matching type.
    if (file.isNotEmpty()) {
      // Null files are skipped before the limit of 16 is applied, but duplicate files still count
      // toward it.
      backend
        .findSymbols(file, name)
        .firstOrNull { !it.callable && it.name == file }
        ?.let { houseFile ->
          backend
            .edges(houseFile.id, outgoing = false)
            .asSequence()
            .mapNotNull { faro -> backend.node(faro.from)?.file }
            .take(16)
            .forEach { origins += it }
        }
    }
    // A function reachable from several origin files is returned only once.
    val seen = HashSet<String>()
    return origins.flatMap { origin ->
      backend
        .symbolsIn(origin)
        .filter { it.callable && seen.add(it.id) }
        .mapNotNull { findFunction(it.id) }
    }
  }

  override fun resolveCall(file: String, name: String, symbol: String?): Pair<String, FunctionLocator>? {
    val resolvedFile = resolveFile(file, name, symbol) ?: return null
    return loadUnit(resolvedFile)?.let { resolvedFile to it }
  }

  override fun getContextAt(file: String, line: Int): String? =
    loadUnit(file)?.lineText(line)?.takeIf { it.isNotEmpty() }

  /**
   * Picks the file to search: the one declaring the type [file] (or [symbol] when [file] is empty),
   * falling back to [name].
   */
  private fun resolveFile(file: String, name: String, symbol: String?): String? {
    if (file.isEmpty()) {
      if (symbol != null) {
        // With no type given, name is used as a path. It is used directly when it defines symbol.
        loadUnit(name)?.findDefinition("", symbol)?.let { return name }
        return backend.findSymbols(symbol, name).firstOrNull { !it.callable && it.name == symbol }?.file ?: name
      }
      return name
    }
    backend.findSymbols(file, name).firstOrNull { !it.callable && it.name == file }?.file?.let { return it }
    // Null when name declares nothing called file.
    return name.takeIf { backend.symbolsIn(it).any { s -> s.name == file } }
  }
}
