package app.flow

import com.altatix.dataflow.analysis.Definition
import com.altatix.dataflow.analysis.Slice
import com.altatix.dataflow.ir.Field
import com.altatix.dataflow.ir.FunctionIr
import com.altatix.dataflow.ir.Input
import com.altatix.dataflow.ir.Step
import com.altatix.dataflow.ir.StepKind
import com.altatix.dataflow.ir.Target

/**
 * Computes backward and forward program slices over a function's IR.
 */
class ProgramSlicer(private val function: FunctionIr) {

    private val reachingDefs = ReachingDefinitions(function)
    private val frontiers = DominanceFrontiers(function)

    /**
     * Transitive closure of [inputs] through call results: a call result also pulls in the inputs of
     * that call's arguments and receiver, followed recursively.
     */
    private fun closeOverCallResults(inputs: Set<Input>): Set<Input> {
        val out = LinkedHashSet<Input>()
        val queue = ArrayDeque(inputs)
        while (queue.isNotEmpty()) {
            val input = queue.removeFirst()
            // Already-seen inputs are not expanded again, which keeps cycles of call results from
            // looping forever.
            if (!out.add(input)) continue
            if (input is Input.CallResult) {
                val site = function.sites[input.site]
                site.args.forEach { queue.addAll(it) }
                queue.addAll(site.receiver)
            }
        }
        return out
    }

    /**
     * Steps that can influence [variable] at [stepId], plus the parameters, fields and callees reached along
     * the way. Without a [variable], every input of the step at [stepId] is followed.
     */
    fun backwardSlice(stepId: Int, variable: String?): Slice {
        // The step id must be in range.
        val target = function.steps[stepId]
        // Step 0 is the entry step, where parameters are defined. Its slice is only the
        // parameters: all of them, the named one, or none when the name is not a parameter.
        if (stepId == FunctionIr.ENTRY) {
            val params = when {
                variable == null -> function.params
                function.params.contains(variable) -> listOf(variable)
                else -> emptyList()
            }
            return Slice(
                backward = true,
                steps = emptyList(),
                params = params,
                returns = false,
                fields = emptyList(),
                calls = emptyList()
            )
        }

        // Used to match field reads, so a field read only inside a call's argument or receiver
        // still counts as read at this step.
        val closed = closeOverCallResults(
            target.reads + target.assignments.flatMap { it.inputs }
        )
        // All inputs of the step are seeded. Closing over call results happens later, in
        // collectDependencies.
        val seedInputs: Set<Input> = if (variable == null) {
            target.reads + target.assignments.flatMap { it.inputs }
        } else {
            // Resolution order: assignments to the local, writes to a matching field, reads of a matching
            // field, then - when no definition reaches the step - any field of that name used in the
            // function; otherwise the local itself.
            val localAssignments = target.assignments.filter { (it.target as? Target.Local)?.name == variable }
            val fieldAssignments = target.assignments.filter { (it.target as? Target.FieldWrite)?.field?.let { f -> matchesField(f, variable) } == true }
            // Inputs after close-over.
            val fieldReads = closed.filter { it is Input.FieldRead && matchesField(it.field, variable) }
            when {
                localAssignments.isNotEmpty() -> localAssignments.flatMap { it.inputs }.toSet()
                fieldAssignments.isNotEmpty() -> fieldAssignments.flatMap { it.inputs }.toSet()
                fieldReads.isNotEmpty() -> fieldReads.toSet()
                // With no definition of the name reaching the step, the name is taken to be a
                // field. The first field with that name in step order wins, even if this step does
                // not touch it.
                reachingDefs.getReachingDefinitions(stepId, variable).isEmpty() -> {
                    val field = function.steps.asSequence().flatMap { it.fieldsUsed() }.firstOrNull { matchesField(it, variable) }
                    if (field != null) setOf(Input.FieldRead(field)) else setOf(Input.Local(variable))
                }
                else -> setOf(Input.Local(variable))
            }
        }

        val slice = linkedSetOf<Int>()
        slice += stepId
        val defQueue = ArrayDeque<Int>()
        val parameters = linkedSetOf<String>()
        val fields = linkedSetOf<Field>()
        val methods = linkedSetOf<String>()
        fun collectDependencies(step: Int, inputs: Set<Input>) {
            for (input in closeOverCallResults(inputs)) {
                when (input) {
                    is Input.Local -> reachingDefs.getReachingDefinitions(step, input.name).forEach { definition ->
                        if (definition.step == FunctionIr.ENTRY) parameters += definition.name else defQueue.addLast(definition.step)
                    }
                    is Input.FieldRead -> {
                        fields += input.field
                        // Every writer of the field that can reach this step is queued, even if
                        // another write of the field comes in between.
                        val reaching = allPredecessors(step)
                        function.steps.forEach { s -> if (s.id in reaching && s.assignments.any { (it.target as? Target.FieldWrite)?.field == input.field }) defQueue.addLast(s.id) }
                    }
                    is Input.CallResult -> methods += function.sites[input.site].name
                }
            }
            // Steps on this step's dominance frontier are queued, so the steps that decide whether
            // it runs join the slice.
            frontiers.frontierOf(step).forEach { gate -> defQueue.addLast(gate) }
        }
        collectDependencies(stepId, seedInputs)
        while (defQueue.isNotEmpty()) {
            val step = defQueue.removeFirst()
            // Each step is expanded once, so loops in the flow graph terminate. The seed step is
            // already present and is never re-expanded.
            if (!slice.add(step)) continue
            val definingStep = function.steps[step]
            collectDependencies(step, definingStep.reads + definingStep.assignments.flatMap { it.inputs })
        }
        return Slice(
            backward = true,
            steps = sortedSteps(slice),
            params = parameters.toList(),
            returns = false,
            fields = fields.toList(),
            calls = methods.toList()
        )
    }

    /**
     * Everything influenced by a change to [variable] at [stepId]. Seeds: the definition the step makes, the
     * definitions reaching it, or a matching field written or read there. Affected steps then propagate
     * through locals they define, fields they write, and the steps whose frontier contains an affected step.
     */
    fun forwardSlice(stepId: Int, variable: String): Slice {
        val affected = linkedSetOf<Int>()
        val fields = linkedSetOf<Field>()
        val callees = linkedSetOf<String>()
        var returns = false

        val defQueue = ArrayDeque<Pair<Definition, Set<Int>?>>()  // definition + steps it may reach (null = unrestricted)
        // Keyed by definition index and whether the region is unrestricted. An unrestricted pass
        // can still follow an earlier restricted one, but a second restricted pass with another
        // region is dropped.
        val definedSeen = HashSet<Pair<Int, Boolean>>()
        val fieldQueue = ArrayDeque<Pair<Field, Int>>()
        val fieldSeen = HashSet<Pair<Field, Int>>()
        val stepQueue = ArrayDeque<Int>()
        val controlledSeen = HashSet<Int>()
        val controlExpanded = HashSet<Int>()

        fun enqueueDefinition(definition: Definition, region: Set<Int>?) {
            if (definedSeen.add(definition.index to (region == null))) defQueue.addLast(definition to region)
        }
        fun enqueueFieldRead(field: Field, step: Int) {
            if (fieldSeen.add(field to step)) fieldQueue.addLast(field to step)
        }
        fun enqueueStep(step: Int) {
            if (controlledSeen.add(step)) stepQueue.addLast(step)
        }
        fun propagateFrom(step: Step, only: Set<Input>?) {
            for (assignment in step.assignments) {
                // With a filter, only assignments fed by an affected input propagate. Null means
                // the whole step is affected, as for control-dependent steps.
                if (only != null && closeOverCallResults(assignment.inputs).none { it in only }) continue
                when (val t = assignment.target) {
                    is Target.Local -> reachingDefs.findDefinition(step.id, t.name)?.let { enqueueDefinition(it, null) }
                    is Target.FieldWrite -> { fields += t.field; enqueueFieldRead(t.field, step.id) }
                    Target.Return -> returns = true
                }
            }
            for (siteIndex in step.sites) {
                val site = function.sites[siteIndex]
                if (only != null && closeOverCallResults(site.args.flatten().toSet() + site.receiver).none { it in only }) continue
                callees += site.name
            }
        }

        // A definition made at the step itself takes precedence over the definitions merely
        // reaching it.
        val own = reachingDefs.findDefinition(stepId, variable)
        val reaching = reachingDefs.getReachingDefinitions(stepId, variable)
        when {
            own != null -> enqueueDefinition(own, null)
            reaching.isNotEmpty() -> {
                // Only definitions reaching the step: restrict them to the steps reachable before the name
                // is defined again.
                val region = reachableWithout(stepId, variable)
                reaching.forEach { enqueueDefinition(it, region) }
            }
            else -> {
                // no local defined at the step: a written field feeds that field's readers downstream
                val writtenFields = function.steps[stepId].assignments.mapNotNull { (it.target as? Target.FieldWrite)?.field }
                val matched = writtenFields.filter { matchesField(it, variable) }
                if (matched.isNotEmpty()) matched.forEach { enqueueFieldRead(it, stepId) }
                else {                           // otherwise a read of the field
                    val readFields = closeOverCallResults(
                        function.steps[stepId].reads + function.steps[stepId].assignments.flatMap { it.inputs }
                    )
                        .filterIsInstance<Input.FieldRead>()
                        .filter { matchesField(it.field, variable) }
                        .toSet()
                    if (readFields.isNotEmpty()) {
                        // When seeding from a field read, the reading step itself counts as
                        // affected.
                        affected += stepId
                        enqueueStep(stepId)
                        propagateFrom(function.steps[stepId], readFields)
                        // The seed step is passed as the writer, so readers of the same field reachable
                        // from here are affected too.
                        readFields.forEach { enqueueFieldRead(it.field, stepId) }
                    }
                }
            }
        }

        // Each queue can refill the others, for example a field write found while draining
        // definitions. So the loop runs until all three are empty.
        while (defQueue.isNotEmpty() || fieldQueue.isNotEmpty() || stepQueue.isNotEmpty()) {
            while (defQueue.isNotEmpty()) {
                val (definition, region) = defQueue.removeFirst()
                val localInput = Input.Local(definition.name)
                for (step in function.steps) {
                    if (region != null && step.id !in region) continue
                    // the step's read resolves to THIS definition (not a later shadow of the name)
                    val resolved = reachingDefs.getReachingDefinitions(step.id, definition.name)
                    // Matched by index, so a read that resolves to another definition of the same
                    // name is not affected.
                    if (resolved.none { it.index == definition.index }) continue
                    if (localInput in closeOverCallResults(step.reads + step.assignments.flatMap { it.inputs })) {
                        affected += step.id
                        enqueueStep(step.id)
                        propagateFrom(step, setOf(localInput))
                    }
                }
            }
            while (fieldQueue.isNotEmpty()) {
                val (field, writeStep) = fieldQueue.removeFirst()
                val fieldInput = Input.FieldRead(field)
                // every step reachable from the writer that reads the field
                for (readStep in allSuccessors(writeStep)) {
                    val step = function.steps[readStep]
                    if (fieldInput !in closeOverCallResults(step.reads + step.assignments.flatMap { it.inputs })) continue
                    affected += step.id
                    enqueueStep(step.id)
                    propagateFrom(step, setOf(fieldInput))
                }
            }
            while (stepQueue.isNotEmpty()) {
                val gate = stepQueue.removeFirst()
                for (step in function.steps.indices) {
                    // A step is affected when the gate lies on its dominance frontier, whole even
                    // when a data dependence reached it first. The guard keeps each step from
                    // being expanded twice.
                    if (gate in frontiers.frontierOf(step) && controlExpanded.add(step)) {
                        affected += step
                        enqueueStep(step)
                        propagateFrom(function.steps[step], null)
                    }
                }
            }
        }

        return Slice(
            backward = false,
            steps = sortedSteps(affected),
            params = emptyList(),
            returns = returns,
            fields = fields.toList(),
            calls = callees.toList()
        )
    }

    /** Every step from which [stepId] can be reached. */
    private fun allPredecessors(stepId: Int): Set<Int> {
        val out = HashSet<Int>()
        // The search starts from the predecessors, so the step itself is included only if it lies
        // on a cycle.
        val queue = ArrayDeque(function.predecessors[stepId])
        while (queue.isNotEmpty()) {
            val step = queue.removeFirst()
            if (out.add(step)) queue += function.predecessors[step]
        }
        return out
    }

    /** Every step reachable forward from [stepId]. */
    private fun allSuccessors(stepId: Int): Set<Int> {
        val out = HashSet<Int>()
        val queue = ArrayDeque(function.successors[stepId])
        while (queue.isNotEmpty()) {
            val step = queue.removeFirst()
            if (out.add(step)) queue += function.successors[step]
        }
        return out
    }

    /**
     * Steps reachable forward from [stepId] without passing through another definition of [variable].
     */
    private fun reachableWithout(stepId: Int, variable: String): Set<Int> {
        val out = HashSet<Int>()
        out += stepId
        val queue = ArrayDeque<Int>()
        queue.addLast(stepId)
        while (queue.isNotEmpty()) {
            val step = queue.removeFirst()
            // A redefining step is added to the result but not expanded. For example, from 3 with
            // 4 redefining the name, 4 is included and 5 is only included if it is reached another
            // way.
            if (step != stepId && reachingDefs.findDefinition(step, variable) != null) continue   // the value dies at the shadow
            for (next in function.successors[step]) if (out.add(next)) queue.addLast(next)
        }
        return out
    }

    /**
     * Matches either the bare field name or the field's full string form.
     */
    private fun matchesField(field: Field, variable: String): Boolean =
        field.name == variable || field.toString() == variable

    /** Fields read or written by this step. */
    private fun Step.fieldsUsed(): Sequence<Field> =
        reads.asSequence().filterIsInstance<Input.FieldRead>().map { it.field } +
            assignments.asSequence().mapNotNull { (it.target as? Target.FieldWrite)?.field }

    /** Steps other than the entry and exit steps, ordered by line and then by index. */
    private fun sortedSteps(steps: Set<Int>): List<Int> =
        steps.filter { function.steps[it].kind != StepKind.ENTRY && it != FunctionIr.EXIT }
            .sortedWith(compareBy({ function.steps[it].line }, { it }))
}
