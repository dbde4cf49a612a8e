package com.altatix.dataflow.ir

data class FunctionIr(
    val id: String,
    val label: String,
    val file: String,
    val params: List<String>,
    val steps: List<Step>,
    val successors: List<List<Int>>,
    val sites: List<CallSite>,
    val notes: List<String> = emptyList(),
    val owner: String? = null,
) {
    /**
     * Inverts successors so entry i lists every step that flows into step i. Each successor value
     * must be a valid index into steps, or this throws on first access.
     */
    val predecessors: List<List<Int>> by lazy {
        val p = List(steps.size) { mutableListOf<Int>() }
        successors.forEachIndexed { i, outs -> outs.forEach { p[it].add(i) } }
        p
    }

    companion object {
        const val ENTRY = 0
        const val EXIT = 1
    }

    /**
     * Steps whose source span contains [line], innermost (narrowest) first. ENTRY and EXIT steps
     * are excluded. Ties between spans of equal width are ordered by id.
     */
    fun stepsAt(line: Int): List<Step> = steps
        .filter { it.kind != StepKind.ENTRY && it.kind != StepKind.EXIT && it.line <= line && line <= it.endLine }
        .sortedWith(compareBy({ it.endLine - it.line }, { it.id }))

    /**
     * The single best-fit statement for [line], or the first step when none contains it: the
     * innermost (narrowest) containing span, ties going to the lowest id.
     */
    fun stepAt(line: Int): Step = stepsAt(line).firstOrNull() ?: steps[ENTRY]

    /**
     * Like [stepAt] but, when several statements share [line], prefers the first one that mentions
     * the variable [name]. Falls back to [stepAt]'s narrowest-span rule when there's no name, only
     * one candidate, or the name matches nothing on the line.
     */
    fun stepAt(line: Int, name: String?): Step {
        val candidates = stepsAt(line)
        // Falls back to steps[0], so this throws when steps is empty.
        if (candidates.isEmpty()) return steps[ENTRY]
        if (name == null || candidates.size == 1) return candidates.first()
        // Candidates are ordered narrowest first, so the narrowest step that mentions the name
        // wins.
        return candidates.firstOrNull { mentions(it, name) } ?: candidates.first()
    }

    /** True when [step] involves the variable [name]: it assigns that name as its target or
     *  reads it among the step's reads and assignment inputs, following call results into
     *  their arguments and receivers. */
    private fun mentions(step: Step, name: String): Boolean {
        if (step.assignments.any { matchesTarget(it.target, name) }) return true

        // Inputs are compared by value, so a call site reached through several paths is expanded
        // only once, and the walk stops when nothing new is queued.
        val seenInputs = HashSet<Input>()
        val pending = ArrayDeque<Input>()
        pending.addAll(step.reads)
        step.assignments.forEach { pending.addAll(it.inputs) }

        while (pending.isNotEmpty()) {
            when (val input = pending.removeFirst()) {
                !in seenInputs -> {
                    seenInputs.add(input)
                    when (input) {
                        is Input.Local -> if (input.name == name) return true
                        is Input.FieldRead -> {
                            if (input.field.name == name || input.field.toString() == name) return true
                        }
                        is Input.CallResult -> {
                            // The site index must be in range of sites, or this throws.
                            val site = sites[input.site]
                            site.args.forEach { pending.addAll(it) }
                            pending.addAll(site.receiver)
                        }
                    }
                }
                else -> {}
            }
        }
        return false
    }

    /** True when [target] writes the local or field called [name]; a field also matches by its string form. */
    private fun matchesTarget(target: Target, name: String): Boolean = when (target) {
        is Target.Local -> target.name == name
        is Target.FieldWrite -> target.field.name == name || target.field.toString() == name
        // A return target never matches any name.
        Target.Return -> false
    }
}
