package app.flow

import com.altatix.dataflow.analysis.Callee
import com.altatix.dataflow.analysis.Summary
import com.altatix.dataflow.ir.FunctionIr

/**
 * The known functions and their call sites (step index to callee id per function), with a cache
 * of per-function analyses.
 */
class ProgramIndex(
    private val functions: Map<String, FunctionIr>,
    private val callSites: Map<String, Map<Int, String>>,
) {

    /** Private cache: one [ReachingDefinitions] per function id, populated lazily. */
    private val analyses = hashMapOf<String, ReachingDefinitions>()

    fun getFunctions(): Map<String, FunctionIr> = functions

    /**
     * The distinct known callee ids a function invokes across all of its call sites, in call-site
     * order.
     */
    fun resolvedCallees(functionId: String): Set<String> =
        (callSites[functionId] ?: emptyMap()).values.filterTo(mutableSetOf()) { it in functions.keys }

    /** Get or lazily construct the analysis for a function. */
    fun analysisFor(functionId: String): ReachingDefinitions =
        analyses.getOrPut(functionId) { ReachingDefinitions(functions.getValue(functionId)) }

    /**
     * Assemble a [FlowGraph] for a single function.
     * @param functionId which function to build.
     * @param summaryMap the cross-function summaries; callees without one use [Summary.EMPTY].
     */
    fun buildInput(functionId: String, summaryMap: Map<String, Summary>): FlowGraph {
        // getValue throws for an unknown function id, as analysisFor does.
        val ir = functions.getValue(functionId)
        val sites = callSites[functionId] ?: emptyMap()
        // Call sites whose target is not a known function get no Callee entry; a known target
        // without a summary gets Summary.EMPTY.
        val callees = sites.mapNotNull { (stepIdx, targetId) ->
            functions[targetId]?.let { targetIr ->
                stepIdx to Callee(targetIr.params, summaryMap[targetId] ?: Summary.EMPTY, targetIr.owner)
            }
        }.toMap()
        // The analysis comes from the cache, so repeated builds of one function share a single
        // ReachingDefinitions instance.
        return FlowGraph(ir, analysisFor(functionId), callees)
    }
}
