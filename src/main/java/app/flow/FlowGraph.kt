/*
 * Builds a value-flow graph for one function's IR, whose nodes are local definitions, field reads
 * and writes, call arguments, receivers, results, sinks and the returned value. The constructor
 * walks every step and adds edges from each input to the assignment target or call argument it
 * feeds. Calls to unknown code are wired conservatively, while resolved callees have their
 * summaries copied in as edges. Alongside the edges it records which steps touch each node and
 * each edge, so graph paths can be mapped back to steps. summarize then searches forward from
 * every parameter and field read to build the Summary that applyCallee consumes at call sites of
 * this function.
 */
package app.flow

import com.altatix.dataflow.analysis.Callee
import com.altatix.dataflow.analysis.Source
import com.altatix.dataflow.analysis.Summary
import com.altatix.dataflow.analysis.SummaryTarget
import com.altatix.dataflow.analysis.ValueNode
import com.altatix.dataflow.ir.FunctionIr
import com.altatix.dataflow.ir.Input
import com.altatix.dataflow.ir.Target

/**
 * callees maps a call-site index to its resolved Callee, and any site missing from it is treated
 * as an unknown call. definitions must hold a definition for every local assigned in a step, or
 * construction throws at requireNotNull.
 */
class FlowGraph(
    private val function: FunctionIr,
    val definitions: ReachingDefinitions,
    callees: Map<Int, Callee>,
) {
    /**
     * successors and predecessors mirror each other and are only written through addEdge.
     */
    private val successors = HashMap<ValueNode, MutableSet<ValueNode>>()
    private val predecessors = HashMap<ValueNode, MutableSet<ValueNode>>()
    /**
     * Step ids per node, used by stepsOf for nodes that are not tied to one definition or call
     * site.
     */
    private val stepsByNode = HashMap<ValueNode, MutableSet<Int>>()
    /**
     * Step ids per edge, filled only when addEdge gets a step.
     */
    private val stepsByPair = HashMap<Pair<ValueNode, ValueNode>, MutableSet<Int>>()
    /**
     * Call-site index to the id of the step that contains it; if two steps listed the same site,
     * toMap keeps the later one.
     */
    private val stepBySite = function.steps.flatMap { step -> step.sites.map { it to step.id } }.toMap()

    init {
        for (step in function.steps) {
            for (read in step.reads.filterIsInstance<Input.FieldRead>()) {
                stepsByNode.getOrPut(ValueNode.FieldIn(read.field)) { HashSet() }.add(step.id)
            }
            for (assignment in step.assignments) {
                val target = when (val t = assignment.target) {
                    is Target.Local -> ValueNode.Def(requireNotNull(definitions.findDefinition(step.id, t.name)).index)
                    is Target.FieldWrite -> ValueNode.FieldOut(t.field)
                    Target.Return -> ValueNode.Returned
                }
                stepsByNode.getOrPut(target) { HashSet() }.add(step.id)
                for (input in assignment.inputs) {
                    if (input is Input.FieldRead) {
                        stepsByNode.getOrPut(ValueNode.FieldIn(input.field)) { HashSet() }.add(step.id)
                    }
                    // One input can yield several nodes: a local with two reaching definitions
                    // from different branches gives two Def nodes, and both get an edge to the
                    // target.
                    for (from in nodesFor(input, step.id)) addEdge(from, target, step.id)
                }
            }
            for (siteIndex in step.sites) {
                val site = function.sites[siteIndex]
                for ((i, inputs) in site.args.withIndex()) {
                    for (input in inputs) {
                        if (input is Input.FieldRead) {
                            stepsByNode.getOrPut(ValueNode.FieldIn(input.field)) { HashSet() }.add(step.id)
                        }
                        for (from in nodesFor(input, step.id)) addEdge(from, ValueNode.Arg(siteIndex, i), step.id)
                    }
                }
                for (input in site.receiver) {
                    if (input is Input.FieldRead) {
                        stepsByNode.getOrPut(ValueNode.FieldIn(input.field)) { HashSet() }.add(step.id)
                    }
                    for (from in nodesFor(input, step.id)) addEdge(from, ValueNode.Receiver(siteIndex), step.id)
                }
                val callee = callees[siteIndex]
                if (callee == null) {
                    // Unknown callee: every argument flows to both the result and the sink named
                    // after the site, so a two-argument call adds four edges.
                    for (i in site.args.indices) {
                        addEdge(ValueNode.Arg(siteIndex, i), ValueNode.Result(siteIndex), step.id)
                        addEdge(ValueNode.Arg(siteIndex, i), ValueNode.SinkIn(site.name), step.id)
                    }
                    // The sink's step is recorded only when an argument actually reaches it.
                    if (site.args.isNotEmpty()) stepsByNode.getOrPut(ValueNode.SinkIn(site.name)) { HashSet() }.add(step.id)
                    // The receiver flows only to the result, never to the sink.
                    if (site.receiver.isNotEmpty()) addEdge(ValueNode.Receiver(siteIndex), ValueNode.Result(siteIndex), step.id)
                } else {
                    applyCallee(siteIndex, callee)
                }
            }
        }
        // a field written in one step and read in a step reachable from it gets an edge
        // from the written node to the read node
        for ((node, writeSteps) in stepsByNode.entries.toList()) {
            if (node is ValueNode.FieldOut) {
                val incoming = ValueNode.FieldIn(node.field)
                val readSteps = stepsByNode[incoming] ?: continue
                // This edge carries no step, so stepsBetween falls back to the read node's steps.
                if (reaches(writeSteps, readSteps)) addEdge(node, incoming)
            }
        }
    }

    // returns true if some read-step can be reached from a write-step through the step successors
    private fun reaches(writeSteps: Set<Int>, readSteps: Set<Int>): Boolean {
        val seen = HashSet<Int>()
        val queue = ArrayDeque<Int>()
        fun follow(id: Int): Boolean {
            for (succ in function.successors[id]) {
                if (succ in readSteps) return true
                if (seen.add(succ)) queue.add(succ)
            }
            return false
        }
        for (start in writeSteps) if (follow(start)) return true
        while (queue.isNotEmpty()) if (follow(queue.removeFirst())) return true
        return false
    }

    private fun applyCallee(siteIndex: Int, callee: Callee) {
        val site = function.sites[siteIndex]
        // null when no step lists this site; no step ids are then recorded for the copied edges.
        val step = stepBySite[siteIndex]
        for ((target, sources) in callee.summary.flows) {
            val targetNode = when (target) {
                SummaryTarget.Return -> ValueNode.Result(siteIndex)
                is SummaryTarget.FieldWritten -> ValueNode.FieldOut(target.field)
                is SummaryTarget.Sink -> ValueNode.SinkIn(target.name)
            }
            // Result nodes are skipped because stepsOf resolves them through stepBySite.
            if (targetNode !is ValueNode.Result && step != null) {
                stepsByNode.getOrPut(targetNode) { HashSet() }.add(step)
            }
            for (source in sources) {
                when (source) {
                    is Source.FieldValue -> {
                        // A field of the callee's own owner is taken to come from the call's
                        // receiver when there is one; otherwise it is treated as the caller
                        // reading that field directly.
                        if (site.receiver.isNotEmpty() && callee.owner != null && source.field.owner == callee.owner) {
                            addEdge(ValueNode.Receiver(siteIndex), targetNode, step)
                        } else {
                            val fieldNode = ValueNode.FieldIn(source.field)
                            if (step != null) stepsByNode.getOrPut(fieldNode) { HashSet() }.add(step)
                            addEdge(fieldNode, targetNode, step)
                        }
                    }
                    is Source.Param -> {
                        for (i in site.args.indices) {
                            // Argument i is linked only when paramFor maps it to this source's
                            // parameter index; arguments that map to another index get no edge.
                            if (callee.paramFor(i, site.argNames[i]) == source.index) {
                                addEdge(ValueNode.Arg(siteIndex, i), targetNode, step)
                            }
                        }
                    }
                }
            }
        }
    }

    fun stepsOf(node: ValueNode): List<Int> = when (node) {
        is ValueNode.Def -> listOf(definitions.definitions[node.index].step)
        is ValueNode.Result -> listOfNotNull(stepBySite[node.site])
        is ValueNode.Arg -> listOfNotNull(stepBySite[node.site])
        is ValueNode.Receiver -> listOfNotNull(stepBySite[node.site])
        else -> (stepsByNode[node] ?: emptySet()).sorted()
    }

    /**
     * Edges without recorded steps, such as field write-to-read edges, fall back to the steps of
     * the target node.
     */
    fun stepsBetween(from: ValueNode, to: ValueNode): List<Int> =
        stepsByPair[from to to]?.sorted() ?: stepsOf(to)

    private fun addEdge(from: ValueNode, to: ValueNode, step: Int? = null) {
        // The predecessor is added only when the edge is new, which keeps both maps exact mirrors.
        if (successors.getOrPut(from) { HashSet() }.add(to)) {
            predecessors.getOrPut(to) { HashSet() }.add(from)
        }
        // The step is added even for an existing edge, so an edge created by several steps lists
        // all of them.
        if (step != null) stepsByPair.getOrPut(from to to) { HashSet() }.add(step)
    }

    /**
     * A local with no reaching definition at this step yields an empty list, so callers add no
     * edge for it.
     */
    fun nodesFor(input: Input, step: Int): List<ValueNode> = when (input) {
        is Input.Local -> definitions.getReachingDefinitions(step, input.name).map { ValueNode.Def(it.index) }
        is Input.FieldRead -> listOf(ValueNode.FieldIn(input.field))
        is Input.CallResult -> listOf(ValueNode.Result(input.site))
    }

    fun successors(node: ValueNode): Set<ValueNode> = successors[node] ?: emptySet()

    fun predecessors(node: ValueNode): Set<ValueNode> = predecessors[node] ?: emptySet()

    // for each param and each field that is read in this method, where can the value end up
    fun summarize(): Summary {
        val sources = ArrayList<Pair<Source, ValueNode>>()
        for ((i, name) in function.params.withIndex()) {
            // Parameters without a definition at the entry step are left out of the summary.
            val def = definitions.findDefinition(FunctionIr.ENTRY, name) ?: continue
            sources.add(Source.Param(i) to ValueNode.Def(def.index))
        }
        // Field reads that never got an edge do not appear in either map and are not summarized.
        val fieldIns = (successors.keys + predecessors.keys).filterIsInstance<ValueNode.FieldIn>()
        for (fieldIn in fieldIns) sources.add(Source.FieldValue(fieldIn.field) to fieldIn)

        val map = HashMap<SummaryTarget, MutableSet<Source>>()
        for ((source, start) in sources) {
            // Each source has its own seen set, so reaching a node from one source does not stop
            // another source from reaching it.
            val seen = HashSet<ValueNode>()
            seen.add(start)
            val queue = ArrayDeque<ValueNode>()
            queue.add(start)
            while (queue.isNotEmpty()) {
                val node = queue.removeFirst()
                val target = when (node) {
                    // Returned becomes Return, which applyCallee turns back into the call's Result
                    // at each caller.
                    ValueNode.Returned -> SummaryTarget.Return
                    is ValueNode.FieldOut -> SummaryTarget.FieldWritten(node.field)
                    is ValueNode.SinkIn -> SummaryTarget.Sink(node.name)
                    else -> null
                }
                if (target != null) map.getOrPut(target) { HashSet() }.add(source)
                // The search continues past target nodes, so a path through a field write on to a
                // later return reports both FieldWritten and Return.
                for (succ in successors(node)) if (seen.add(succ)) queue.addLast(succ)
            }
        }
        return Summary(map)
    }
}
