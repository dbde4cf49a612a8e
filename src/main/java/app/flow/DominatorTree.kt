package app.flow

import com.altatix.dataflow.ir.FunctionIr
import com.altatix.dataflow.ir.FunctionIr.Companion.EXIT
import com.altatix.dataflow.ir.StepKind
import kotlin.comparisons.compareValues

/**
 * Immediate dominators via the Cooper, Harvey & Kennedy iterative algorithm, computed on the
 * reversed control-flow graph rooted at step 1 (the search follows predecessor edges).
 *
 * Steps that cannot reach step 1 would get no entry, so the steps picked by [collectLoopHeads]
 * are given an extra edge to step 1 in a scratch copy of `predecessors`/`successors` first.
 */
class DominatorTree(private val ir: FunctionIr) {

    private val idom: IntArray
    private val postOrder: IntArray

    init {
        val n = ir.steps.size
        // -1 means no immediate dominator yet; it stays for steps the search from step 1 never
        // reaches.
        idom = IntArray(n) { -1 }
        postOrder = IntArray(n) { -1 }
        if (n > 1) compute()
    }

    private fun compute() {
        val n = ir.steps.size
        val loopHeads = collectLoopHeads(n)

        // Working copies of the edges; each collected step gets an extra edge to step 1.
        val preds = List(n) { ArrayList(ir.predecessors[it]) }
        val succs = List(n) { ArrayList(ir.successors[it]) }
        for (h in loopHeads) {
            // preds[1] makes h reachable from the root, and succs[h] lets the iteration assign it
            // a dominator; the check avoids doubling an existing edge.
            if (!succs[h].contains(EXIT)) { succs[h].add(EXIT); preds[EXIT].add(h) }
        }

        // Iterative DFS from step 1 along predecessor edges, recording the post-order.
        val order = ArrayList<Int>()
        val seen = BooleanArray(n)
        val stack = ArrayDeque<Pair<Int, Int>>()
        // Entries pair a step with the index of its next predecessor; a step is pushed back before
        // its child, so it is recorded after all its children.
        stack.addLast(EXIT to 0); seen[EXIT] = true
        while (stack.isNotEmpty()) {
            val (p, idx) = stack.removeLast()
            val ps = preds[p]
            if (idx < ps.size) {
                stack.addLast(p to idx + 1)
                val next = ps[idx]
                if (!seen[next]) { seen[next] = true; stack.addLast(next to 0) }
            } else {
                order.add(p) // post-order
            }
        }
        for ((i, nodeId) in order.withIndex()) postOrder[nodeId] = i

        // Step 1 is the root; iterate in reverse post-order until no immediate dominator changes.
        val reversedPost = order.asReversed()
        // The root points at itself and is last in post-order, so intersect's climbs stop there.
        idom[EXIT] = EXIT
        var changed = true
        while (changed) {
            changed = false
            for (node in reversedPost) {
                if (node == EXIT) continue
                // Successors act as predecessors in the reversed graph; those without a dominator
                // yet are skipped and picked up on a later pass.
                val processed = succs[node].filter { idom[it] >= 0 }
                if (processed.isEmpty()) continue
                var newIdom: Int = processed[0]
                for (p in processed.drop(1)) newIdom = intersect(p, newIdom)
                if (idom[node] != newIdom) {
                    idom[node] = newIdom; changed = true
                }
            }
        }
    }

    /**
     * Steps to link to step 1. Among the steps that cannot reach step 1, every strongly connected
     * component with no successor outside itself picks a head (preferring a `Loop` step entered
     * from outside the component, then the lowest id); the component's steps with an edge into
     * that head are returned, or the head itself when there are none.
     */
    private fun collectLoopHeads(n: Int): List<Int> {
        // BFS from step 1 along predecessor edges; the steps never reached cannot reach step 1.
        val reached = BooleanArray(n)
        val frontier = ArrayDeque<Int>()
        frontier.addLast(EXIT); reached[EXIT] = true
        while (frontier.isNotEmpty()) {
            val p = frontier.removeFirst()
            for (pred in ir.predecessors[p]) if (!reached[pred]) {
                reached[pred] = true; frontier.addLast(pred)
            }
        }
        val unreached = (0 until n).filter { !reached[it] }
        if (unreached.isEmpty()) return emptyList()

        // Only components whose successors all stay inside the component are considered.
        val inScc = unreached.toSet()
        val loopHeads = ArrayList<Int>()
        for (s in StronglyConnectedComponents.stronglyConnectedComponents(unreached) { c ->
            ir.successors[c].filter { it in inScc }
        }) {
            val sccSet = s.toSet()
            // A step that cannot reach step 1 has no successor that can, so keeping only
            // components with no outgoing edge picks the sinks, which every unreached step leads
            // into.
            if (!s.all { sn -> ir.successors[sn].all { it in sccSet } }) continue
            // Candidate heads = members entered from outside the component; all members if none.
            val headCandidates = s.filter { sn -> ir.predecessors[sn].any { it !in sccSet } }
                .ifEmpty { s }
            // Prefer a Loop step, then the lowest id.
            val chosen = headCandidates.minWith(
                TieBreakComparator(compareBy<Int> { ir.steps[it].kind != StepKind.LOOP }))
            loopHeads.addAll(s.filter { node -> ir.successors[node].contains(chosen) }
                .ifEmpty { listOf(chosen) })
        }
        return loopHeads
    }

    /** Orders by [primary], breaking ties by lowest step id. */
    private class TieBreakComparator(private val primary: Comparator<Int>) : Comparator<Int> {
        override fun compare(o1: Int?, o2: Int?): Int {
            val r = primary.compare(o1, o2)
            return if (r != 0) r else compareValues(o1, o2)
        }
    }

    private fun intersect(b1: Int, b2: Int): Int {
        var f1 = b1; var f2 = b2
        while (f1 != f2) {
            // The finger with the lower post-order number climbs; step 1 has the highest, so both
            // meet there at worst.
            while (postOrder[f1] < postOrder[f2]) f1 = idom[f1]
            while (postOrder[f2] < postOrder[f1]) f2 = idom[f2]
        }
        return f1
    }

    /** The immediate dominator of [i], or null for step 1 and for steps without one. */
    fun idomOf(i: Int): Int? {
        val d = idom.getOrNull(i) ?: return null
        // Step 1 stores itself as its dominator, so it is mapped to null here.
        return if (d < 0 || i == EXIT) null else d
    }
}
