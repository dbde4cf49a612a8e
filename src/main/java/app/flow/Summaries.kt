package app.flow

import com.altatix.dataflow.analysis.Summary

/**
 * Computes a [Summary] for every function over the resolved call graph.
 *
 * Functions are visited one strongly connected component at a time, callees before callers.
 * Each component is iterated with a worklist until no member's summary changes.
 */
class Summaries(private val graph: ProgramIndex) {

    fun computeSummaries(): Map<String, Summary> {
        val summaries = HashMap<String, Summary>()
        val components = StronglyConnectedComponents.stronglyConnectedComponents(
            nodes = graph.getFunctions().keys,
            successors = graph::resolvedCallees,
        )

        for (scc in components) {
            val members = scc.toSet()
            // who depends on whom WITHIN the component; a change in one member requeues its callers.
            val callers = HashMap<String, MutableList<String>>()
            // Single-member components leave `callers` empty. Self-recursion is handled through
            // `selfRecursive` instead.
            if (scc.size > 1) {
                for (id in scc) for (callee in graph.resolvedCallees(id)) {
                    if (callee in members) callers.getOrPut(callee) { mutableListOf() }.add(id)
                }
            }

            val worklist = ArrayDeque(scc)
            val queued = HashSet(scc)
            while (worklist.isNotEmpty()) {
                val id = worklist.removeFirst()
                queued.remove(id)
                // Callee components were finished earlier, so their summaries are already in the
                // map. Members of this component may still be missing.
                val summary = graph.buildInput(id, summaries).summarize()
                val previous = summaries[id] ?: Summary.EMPTY
                // An id is skipped only if it is already stored. A first result equal to
                // `Summary.EMPTY` is still recorded.
                if (summary == previous && id in summaries) continue  // stable
                val changed = summary != previous
                summaries[id] = summary
                if (changed) {
                    // a self-recursive function re-analyzes itself, otherwise its callers
                    // within the component do.
                    val selfRecursive = scc.size == 1 && id in graph.resolvedCallees(id)
                    val affected = if (selfRecursive) listOf(id) else callers[id].orEmpty()
                    // `queued.add` keeps a caller from being queued twice.
                    for (caller in affected) if (queued.add(caller)) worklist.addLast(caller)
                }
            }
        }
        return summaries
    }
}
