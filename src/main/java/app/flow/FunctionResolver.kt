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
 * It also resolves the *calls inside* a function to the ids of their callees ([findCallees]),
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
        loadUnit(endpoint.file)?.findFunctionAt(id, endpoint.qualifiedName, endpoint.startLine, endpoint.endLine)
      }
    }

  override fun findFunctionAt(file: String, line: Int): FunctionIr? =
    backend
      .symbolsIn(file)
      .filter { it.callable && it.endLine >= line && it.startLine <= line }
      .sortedWith(compareBy { it.endLine - it.startLine })
      .firstNotNullOfOrNull { findFunction(it.id) }

  /** Maps each call site index in [function] to the id of the callee of the matching outgoing call edge. */
  override fun findCallees(function: String): Map<Int, String> {
    val ir = findFunction(function) ?: return emptyMap()
    val callees = HashMap<Int, String>()
    backend
      .edges(function, outgoing = true)
      .filter { it.type == "call" }
      .sortedWith(compareBy({ confidenceRank(it.confidence) }, { it.line }, { it.id }))
      .forEach { edge ->
        val name = edge.label.substringBefore('(').trim()
        // A site matches on either the edge label or the callee node's name, each cut at '('. An
        // empty name never matches.
        val calleeName = backend.node(edge.to)?.name?.substringBefore('(')?.trim().orEmpty()
        val candidates =
          ir.sites
            .filter { it.line == edge.line && ((name.isNotEmpty() && it.name == name) || (calleeName.isNotEmpty() && it.name == calleeName)) }
        // Only a site not yet mapped is taken, so repeated calls of one name on a line map to
        // separate edges. Edges are visited in confidence order, so "compiler" edges claim sites
        // first and keep them.
        val site = candidates.firstOrNull { it.index !in callees }
        if (site != null) callees[site.index] = edge.to
      }
    return callees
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

  override fun findFunctionsBySymbol(owner: String, file: String, member: String?): List<FunctionIr> {
    // Insertion order sets the search order: resolved file first, then file, then caller files.
    // Repeats are dropped.
    val origins = LinkedHashSet<String>()
    resolveFile(owner, file, member)?.let { origins += it }
    origins += file
    // Also search the files of up to 16 callers of the matching type.
    if (owner.isNotEmpty()) {
      // Null files are skipped before the limit of 16 is applied, but duplicate files still count
      // toward it.
      backend
        .findSymbols(owner, file)
        .firstOrNull { !it.callable && it.name == owner }
        ?.let { ownerType ->
          backend
            .edges(ownerType.id, outgoing = false)
            .asSequence()
            .mapNotNull { edge -> backend.node(edge.from)?.file }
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

  override fun resolveCall(owner: String, file: String, member: String?): Pair<String, FunctionLocator>? {
    val resolvedFile = resolveFile(owner, file, member) ?: return null
    return loadUnit(resolvedFile)?.let { resolvedFile to it }
  }

  override fun getContextAt(file: String, line: Int): String? =
    loadUnit(file)?.lineText(line)?.takeIf { it.isNotEmpty() }

  /**
   * Picks the file to search: the one declaring the type [owner] (or [member] when [owner] is empty),
   * falling back to [file].
   */
  private fun resolveFile(owner: String, file: String, member: String?): String? {
    if (owner.isEmpty()) {
      if (member != null) {
        // With no type given, file is used directly when it defines member.
        loadUnit(file)?.findDefinition("", member)?.let { return file }
        return backend.findSymbols(member, file).firstOrNull { !it.callable && it.name == member }?.file ?: file
      }
      return file
    }
    backend.findSymbols(owner, file).firstOrNull { !it.callable && it.name == owner }?.file?.let { return it }
    // Null when file declares nothing called owner.
    return file.takeIf { backend.symbolsIn(it).any { s -> s.name == owner } }
  }
}
