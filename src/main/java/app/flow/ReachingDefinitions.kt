package app.flow

import com.altatix.dataflow.analysis.Definition
import com.altatix.dataflow.ir.FunctionIr
import com.altatix.dataflow.ir.Target
import java.util.BitSet

/**
 * Forward reaching-definitions dataflow solved over one function's step graph.
 *
 * Storage is a `BitSet` (bit per definition index) so the sets are compact and the merge is a
 * pointwise OR.
 */
class ReachingDefinitions(private val function: FunctionIr) {

    /** All definitions in the function, indexed by [Definition.index] == its bit position. */
    val definitions: List<Definition>

    // definitions made by each step (the gen set), in step order.
    private val stepDefinitions: List<List<Definition>>

    init {
        val all = ArrayList<Definition>()
        stepDefinitions = function.steps.map { step ->
            // Each distinct local name assigned in a step yields one definition.
            val names = step.assignments
                .mapNotNull { (it.target as? Target.Local)?.name }
                .distinct()
            // A definition's index is its position in `all`, so it doubles as its bit in every
            // set. A step that assigns one name twice still yields only one definition.
            names.map { name -> Definition(all.size, step.id, name).also { all.add(it) } }
        }
        definitions = all
    }

    // definitions grouped by variable name, so a step's var can be killed in one OR.
    private val definitionsByName: Map<String, BitSet> =
        definitions.groupBy { it.name }.mapValues { (_, defs) -> BitSet().apply { defs.forEach { set(it.index) } } }

    // reachingIn[step] = definitions that may reach the entry of the step (its IN set).
    private val reachingIn: Array<BitSet> = computeReachingIn()

    private fun computeReachingIn(): Array<BitSet> {
        val n = function.steps.size
        // The gen set is the bits of this step's own definitions.
        val gen = Array(n) { i -> BitSet().apply { stepDefinitions[i].forEach { set(it.index) } } }
        // kill = every definition of the same variable name (including this step's own gen).
        val kill = Array(n) { i ->
            BitSet().apply { stepDefinitions[i].forEach { or(definitionsByName.getValue(it.name)) } }
        }

        val reachOut = Array(n) { BitSet() }
        val reachIn = Array(n) { BitSet() }
        // the worklist is seeded in reverse postorder.
        val order = reversePostorder()
        val inQueue = BooleanArray(n)
        val queue = ArrayDeque<Int>()
        for (i in order) { queue.addLast(i); inQueue[i] = true }
        // Steps not reachable from step 0 are queued after the ordered ones so they still get sets
        // computed from their own predecessors.
        for (i in 0 until n) if (!inQueue[i]) { queue.addLast(i); inQueue[i] = true } // unreachable steps

        while (queue.isNotEmpty()) {
            val step = queue.removeFirst()
            inQueue[step] = false
            // IN = union of OUT over predecessors (the merge point).
            val incoming = BitSet().apply {
                for (pred in function.predecessors[step]) or(reachOut[pred])
            }
            reachIn[step] = incoming
            // OUT = (IN - kill) | gen.
            val newOut = (incoming.clone() as BitSet).apply {
                andNot(kill[step])
                or(gen[step])
            }
            // Successors are requeued only when OUT changes. The loop ends once no OUT set
            // changes.
            if (newOut != reachOut[step]) {
                reachOut[step] = newOut
                for (succ in function.successors[step]) if (!inQueue[succ]) { inQueue[succ] = true; queue.addLast(succ) }
            }
        }
        return reachIn
    }

    private fun reversePostorder(): List<Int> {
        if (function.steps.isEmpty()) return emptyList()
        val visited = BooleanArray(function.steps.size)
        val post = mutableListOf<Int>()
        // iterative DFS from the entry step.
        val stack = ArrayDeque<Pair<Int, Int>>()
        // Step 0 is the entry. Step ids are used directly as indices into the step arrays.
        stack.addLast(FunctionIr.ENTRY to 0)
        visited[FunctionIr.ENTRY] = true
        while (stack.isNotEmpty()) {
            val (step, idx) = stack.removeLast()
            val succ = function.successors[step]
            if (idx < succ.size) {
                // The frame is pushed back with the next successor index before the child, so this
                // step resumes after the child's subtree. It is added to `post` only after all its
                // successors are done.
                stack.addLast(step to idx + 1)
                val next = succ[idx]
                if (!visited[next]) { visited[next] = true; stack.addLast(next to 0) }
            } else {
                post.add(step)
            }
        }
        return post.asReversed()
    }

    /**
     * The definitions of [name] that may reach the entry of [stepId] — the possible producers of
     * whatever the step reads as [name]. Empty when nothing defines it.
     */
    fun getReachingDefinitions(stepId: Int, name: String): List<Definition> {
        val sameName = definitionsByName[name] ?: return emptyList()
        // Works on a clone so the stored IN set is never narrowed by the `and`.
        val reaching = (reachingIn[stepId].clone() as BitSet).apply { and(sameName) }
        // The stream yields set bits in ascending order, so results come in definition-index
        // order.
        return reaching.stream().toArray().map { definitions[it] }
    }

    /** A specific definition of [name] made by [stepId], if that step assigns it. */
    fun findDefinition(stepId: Int, name: String): Definition? =
        stepDefinitions[stepId].firstOrNull { it.name == name }
}
