package app.flow

/**
 * Strongly-connected components via an *iterative* Tarjan algorithm on an explicit stack.
 *
 * [successors] returns the nodes a node points to; SCCs are returned in Tarjan's emission
 * order, which is reverse-topological (successors before the nodes that point to them).
 */
object StronglyConnectedComponents {

    fun <T> stronglyConnectedComponents(nodes: Collection<T>, successors: (T) -> Collection<T>): List<List<T>> {
        val indexOf = HashMap<T, Int>()
        val lowLink = HashMap<T, Int>()
        val onStack = HashSet<T>()
        val stack = ArrayDeque<T>()
        val components = mutableListOf<List<T>>()
        var nextIndex = 0

        // call-stack frames: a node and the iterator over its remaining successors.
        for (root in nodes) {
            // Skips nodes already numbered while walking from an earlier root.
            if (root in indexOf) continue
            val frames = ArrayDeque<Pair<T, Iterator<T>>>()
            nextIndex = visit(indexOf, nextIndex, lowLink, stack, onStack, frames, successors, root)

            while (frames.isNotEmpty()) {
                val (node, iter) = frames.last()
                if (iter.hasNext()) {
                    val succ = iter.next()
                    if (succ !in indexOf) {
                        // Nodes reached through `successors` are visited even if they are absent
                        // from `nodes`, so they can appear in the result.
                        nextIndex = visit(indexOf, nextIndex, lowLink, stack, onStack, frames, successors, succ)
                    } else if (succ in onStack) {
                        // A successor still on the stack is in the current component. Its index,
                        // not its lowLink, bounds this node's lowLink.
                        lowLink[node] = minOf(lowLink.getValue(node), indexOf.getValue(succ))
                    }
                } else {
                    frames.removeLast()
                    val parent = frames.lastOrNull()?.first
                    // Stands in for a recursive return: the finished child's lowLink is folded
                    // into its parent's.
                    if (parent != null) lowLink[parent] = minOf(lowLink.getValue(parent), lowLink.getValue(node))
                    // A node whose lowLink equals its own index roots a component. Every node
                    // above it on the stack belongs to that component.
                    if (lowLink.getValue(node) == indexOf.getValue(node)) {
                        // pop the component rooted at `node`.
                        val component = mutableListOf<T>()
                        do {
                            val member = stack.removeLast()
                            onStack.remove(member)
                            component.add(member)
                        } while (member != node)
                        components.add(component)
                    }
                }
            }
        }
        return components
    }

    private fun <T> visit(
        indexOf: HashMap<T, Int>,
        nextIndex: Int,
        lowLink: HashMap<T, Int>,
        stack: ArrayDeque<T>,
        onStack: HashSet<T>,
        frames: ArrayDeque<Pair<T, Iterator<T>>>,
        successors: (T) -> Collection<T>,
        node: T,
    ): Int {
        indexOf[node] = nextIndex
        lowLink[node] = nextIndex
        stack.addLast(node)
        onStack.add(node)
        // `successors` is called once per node, and the iterator keeps the position between steps.
        frames.addLast(node to successors(node).iterator())
        return nextIndex + 1
    }
}
