package app.flow

import com.altatix.dataflow.ir.FunctionIr

/**
 * Frontiers computed from the [DominatorTree]. For every step with two or more successors, each
 * successor and its chain of immediate dominators, up to (not including) the branching step's own
 * immediate dominator, gets the branching step added to its frontier.
 */
class DominanceFrontiers(ir: FunctionIr) {

    private val frontiers: List<Set<Int>>

    init {
        val dom = DominatorTree(ir)
        val n = ir.steps.size
        val df = List(n) { HashSet<Int>() }
        for (i in 0 until n) {
            val succs = ir.successors[i]
            if (succs.size < 2) continue
            val idomI = dom.idomOf(i)
            for (p in succs) {
                var runner: Int? = p
                // A null idomI (step 1, or a step with no dominator) never matches, so the walk
                // climbs to the root and ends when idomOf returns null.
                while (runner != null && runner != idomI) {
                    df[runner].add(i)
                    runner = dom.idomOf(runner)
                }
            }
        }
        frontiers = df
    }

    fun frontierOf(i: Int): Set<Int> = frontiers[i]
}
