/*
 * Traces a named value at a source line backward to where it comes from, or forward to where it
 * goes, and returns the steps and notes. trace resets the per-trace state, finds the enclosing
 * function and step, and seeds a queue of value nodes. It then drains the queue breadth-first
 * through traceBackward or traceForward, which add steps and queue further nodes in callers,
 * callees and the functions that read or write a field. flowFor loads functions and their call
 * targets lazily, and rebuilds summaries when new ones arrive. Those caches outlive a trace, while
 * the steps, notes, visited set, queue and flags are cleared by each trace, so calls on one
 * instance must not overlap.
 */
package app.flow

import com.altatix.dataflow.analysis.Callee
import com.altatix.dataflow.analysis.Summary
import com.altatix.dataflow.analysis.ValueNode
import com.altatix.dataflow.ir.CallSite
import com.altatix.dataflow.ir.Field
import com.altatix.dataflow.ir.FunctionIr
import com.altatix.dataflow.ir.Input
import com.altatix.dataflow.ir.StepKind
import com.altatix.dataflow.ir.Target
import com.altatix.dataflow.trace.CallerSite
import com.altatix.dataflow.trace.TraceKind
import com.altatix.dataflow.trace.TraceStep
import com.altatix.dataflow.trace.ValueTrace

// Traces where a value comes from (backward) or where it goes (forward), across
// calls and fields, breadth-first. The trace is bounded by the number of steps,
// the call depth, the callers followed per function and the functions loaded;
// every place where a bound or a missing body stops it is reported in the notes.
//
// The queue is keyed by function and value node, so each pair is followed once.
class ValueTracer(
    private val provider: FlowAnalyzer,
    private val maxSteps: Int = 60,
    private val maxDepth: Int = 4,
    private val maxCallers: Int = 8,
    private val maxFunctions: Int = 300,
) {
    /**
     * Every function reached so far, by id. trace never clears it, so it persists across traces
     * and its size is what maxFunctions caps. The queue only follows functions that are in this
     * map.
     */
    private val functions = LinkedHashMap<String, FunctionIr>()

    // Which function each call site resolves to, loaded one function at a time
    // as it is reached.
    private val callees = HashMap<String, Map<Int, String>>()

    // Flow graph per function; cleared whenever the summaries are recomputed.
    private val analyses = HashMap<String, FlowGraph>()
    /**
     * Summaries for all loaded functions, replaced as a whole by flowFor each time it loads new
     * functions.
     */
    private var summaries: Map<String, Summary> = emptyMap()

    /**
     * A step's index in this list is its TraceStep index, and each parent refers to an earlier
     * index.
     */
    private val steps = ArrayList<TraceStep>()
    /**
     * A set, so a note raised many times appears once, in the order it was first raised.
     */
    private val notes = LinkedHashSet<String>()
    /**
     * Every function and node pair ever queued during this trace; nothing is removed, so a pair is
     * followed once even if reached again from another step.
     */
    private val visited = HashSet<Pair<String, ValueNode>>()
    private val queue = ArrayDeque<Pending>()
    /**
     * Set by flowFor when a call target was skipped because maxFunctions functions were already
     * loaded.
     */
    private var limited = false
    /**
     * Set by findOrAddStep when it refused a new step because maxSteps was reached.
     */
    private var truncated = false

    /**
     * Returns null when no function is found at the line or its flow graph cannot be built;
     * otherwise it returns the steps and notes of a trace bounded by the constructor limits.
     */
    fun trace(file: String, line: Int, name: String, backward: Boolean): ValueTrace? {
        steps.clear()
        notes.clear()
        visited.clear()
        queue.clear()
        limited = false
        truncated = false

        val start = provider.findFunctionAt(file, line) ?: return null
        val startFlow = flowFor(start.id) ?: return null
        val startStep = start.stepAt(line, name)

        val startLabel = if (backward) "`$name` here: where does it come from?" else "`$name` here: where does it go?"
        // Steps were just cleared, so the start step gets index 0 and becomes the root parent.
        val origin = addStep(null, TraceKind.START, start, startStep.line, startLabel, certain = false)

        val defs = startFlow.definitions
        // Reaching definitions of the name before this step, and the definition this step itself
        // makes; the step's own definition takes priority.
        val reaching = defs.getReachingDefinitions(startStep.id, name)
        val own = defs.findDefinition(startStep.id, name)
        when {
            own != null -> enqueue(start.id, ValueNode.Def(own.index), origin, 0)
            // No definition reaches the name here, so it is taken to be a field
            // written or read on this step.
            reaching.isEmpty() -> {
                // Assignments on this step that write a field matching the name by simple or full
                // name.
                val writes = startStep.assignments.filter { a ->
                    val t = a.target
                    t is Target.FieldWrite && t.field?.let { matchesName(it, name) } == true
                }
                // The first field read matching the name, found among the step's reads and the
                // inputs of its assignments.
                val readHere = (startStep.reads + startStep.assignments.flatMap { it.inputs })
                    .filterIsInstance<Input.FieldRead>()
                    .firstOrNull { matchesName(it.field, name) }
                val readField = readHere?.field
                val writtenField = (writes.firstOrNull()?.target as? Target.FieldWrite)?.field
                // The field is the written one, else the read one, else a field of the name built
                // on the function's owner.
                val field = writtenField
                    ?: readField
                    ?: Field(start.owner ?: "", name)
                // Backward with a write follows the written inputs, and backward otherwise goes to
                // the field's writers; forward prefers the written field's readers, then the read
                // field's node, then the fallback field's readers.
                if (backward && writes.isNotEmpty()) {
                    // The field is written here: follow what is written into it.
                    val near = writes.flatMap { w -> w.inputs.flatMap { startFlow.nodesFor(it, startStep.id) } }
                    for (n in near) enqueue(start.id, n, origin, 0)
                } else if (backward) {
                    enqueue(start.id, ValueNode.FieldIn(field), origin, 0)
                } else if (writtenField != null) {
                    enqueue(start.id, ValueNode.FieldOut(writtenField), origin, 0)
                } else if (readField != null) {
                    enqueue(start.id, ValueNode.FieldIn(readField), origin, 0)
                } else {
                    enqueue(start.id, ValueNode.FieldOut(field), origin, 0)
                }
            }
            else -> for (d in reaching) enqueue(start.id, ValueNode.Def(d.index), origin, 0)
        }

        // findOrAddStep never lets steps grow past maxSteps, so the loop ends once the cap is
        // reached or nothing is left to follow.
        while (queue.isNotEmpty() && steps.size < maxSteps) {
            val todo = queue.removeFirst()
            if (backward) traceBackward(todo) else traceForward(todo)
        }
        // For example, with 60 steps and 5 nodes still queued, the note reads "5 more places were
        // not followed"; with an empty queue but a refused step, the generic wording is used.
        if (queue.isNotEmpty() || truncated) {
            val how = if (queue.isNotEmpty()) "${queue.size} more places were not followed" else "Some places were not followed"
            notes += "$how: the trace stops at $maxSteps steps. Trace again from the last step shown to go on."
        }
        if (limited) notes += "Calls past the $maxFunctions functions nearest the start were read as calls out of the folder."

        // Copies, so the next trace clearing these lists does not change the returned trace.
        return ValueTrace(name, backward, steps.toList(), notes.toList())
    }

    /**
     * parent is the step a new step hangs under; depth counts the calls crossed from the start
     * function.
     */
    private class Pending(val functionId: String, val node: ValueNode, val parent: Int?, val depth: Int)

    // A field may be named by its simple name or by its full form.
    private fun matchesName(field: Field, name: String): Boolean =
        field.name == name || field.toString() == name

    /**
     * notes is a set, so hitting the limit many times adds this note once.
     */
    private fun noteDepthLimit() {
        notes += "Functions more than $maxDepth calls away from the start were not followed."
    }

    /**
     * Nodes past maxDepth are noted and dropped; a pair already visited is dropped too, so the
     * first parent to reach it wins.
     */
    private fun enqueue(functionId: String, node: ValueNode, parent: Int?, depth: Int) {
        if (depth > maxDepth) {
            noteDepthLimit()
            return
        }
        if (visited.add(functionId to node)) queue.addLast(Pending(functionId, node, parent, depth))
    }

    /**
     * Takes the label and the code text from the function.
     */
    private fun addStep(
        parent: Int?,
        kind: TraceKind,
        fn: FunctionIr,
        line: Int,
        note: String,
        certain: Boolean,
    ): Int = findOrAddStep(parent, kind, fn.file, line, fn.label, lineCode(fn, line), note, certain)

    /**
     * Reuses a step that matches file, line, kind and note, whatever its parent, so a second path
     * to it keeps the first path's parent.
     */
    private fun findOrAddStep(
        parent: Int?,
        kind: TraceKind,
        file: String,
        line: Int,
        label: String,
        code: String,
        note: String,
        certain: Boolean,
    ): Int {
        // The same step on the same line with the same note is shown once.
        val existing = steps.firstOrNull { it.file == file && it.line == line && it.kind == kind && it.note == note }
        // Returns the index of the matching step.
        if (existing != null) return existing.index
        // At the cap no step is added; the caller gets the parent, or 0 with no parent, so
        // anything it adds hangs under an existing step.
        if (steps.size >= maxSteps) {
            truncated = true
            return parent ?: 0
        }
        steps += TraceStep(steps.size, parent, kind, file, line, label, code, note, certain)
        return steps.lastIndex
    }

    // The code shown for a line: the narrowest non-exit step starting on it,
    // else the source text, else the first non-exit step spanning it.
    private fun lineCode(ir: FunctionIr, line: Int): String {
        // The local name hides the steps field; these are the function's IR steps.
        val steps = ir.steps.filter { it.line == line && it.kind != StepKind.EXIT }
        val onLine = steps.minByOrNull { it.endLine - it.line }
        return onLine?.code ?: provider.getContextAt(ir.file, line) ?: ir.steps
            .firstOrNull { line in it.line..it.endLine && it.kind != StepKind.EXIT }?.code ?: ""
    }

    /**
     * Handles one queued node backward, adding steps and queuing the nodes its value came from.
     */
    private fun traceBackward(todo: Pending) {
        // Nodes of functions not registered are skipped.
        val fn = functions[todo.functionId] ?: return
        val flow = flowFor(fn.id) ?: return

        when (val node = todo.node) {
            is ValueNode.Def -> {
                val def = flow.definitions.definitions[node.index]
                // Step 0 holds the parameters.
                if (def.step == FunctionIr.ENTRY) {
                    val site = addStep(
                        todo.parent, TraceKind.PARAMETER, fn, fn.steps[FunctionIr.ENTRY].line,
                        "`${def.name}` comes in as a parameter of ${fn.label}.", false,
                    )
                    // Continues into the callers, at the callers' argument for this parameter.
                    traceParameterCallers(fn, def.name, site, todo.depth)
                } else {
                    val written = fn.steps[def.step]
                    // A weak assignment adds to a variable without replacing it; this picks the
                    // note wording.
                    val weak = written.assignments.any { it.weak && (it.target as? Target.Local)?.name == def.name }
                    val site = addStep(
                        todo.parent, TraceKind.ASSIGNED, fn, written.line,
                        if (weak) "`${def.name}` may take more here, keeping what it held."
                        else "`${def.name}` is set here.",
                        weak,
                    )
                    // Predecessors of a definition are the values assigned into it on that step.
                    for (source in flow.predecessors(node)) enqueue(fn.id, source, site, todo.depth)
                }
            }
            // A result of an unresolved call is made from what is passed to it;
            // a resolved one comes from the callee's return statements.
            is ValueNode.Result -> {
                // A resolved call crosses into the callee, one call deeper.
                val call = fn.sites[node.site]
                // A callee that was not loaded because of maxFunctions has no entry in functions,
                // so it takes the unresolved branch.
                val resolved = callees[fn.id]?.get(node.site)?.let { functions[it] }
                if (resolved == null) {
                    val site = addStep(
                        todo.parent, TraceKind.OUTSIDE, fn, call.line,
                        "Made by `${call.name}(…)`, a call not linked to one function in the folder (a library, or an interface with several bodies), from what is passed to it.",
                        false,
                    )
                    for (p in flow.predecessors(node)) enqueue(fn.id, p, site, todo.depth)
                } else {
                    traceReturns(resolved, todo.parent, todo.depth + 1)
                }
            }
            is ValueNode.Arg, is ValueNode.Receiver ->
                for (p in flow.predecessors(node)) enqueue(fn.id, p, todo.parent, todo.depth)
            // The function's own return value is followed through its return statements at the
            // same depth.
            ValueNode.Returned -> traceReturns(fn, todo.parent, todo.depth)
            is ValueNode.FieldIn -> traceFieldWrites(fn, node.field, todo.parent, todo.depth)
            else -> for (p in flow.predecessors(todo.node)) enqueue(fn.id, p, todo.parent, todo.depth)
        }
    }

    // Follows the values of every return statement of the function.
    private fun traceReturns(fn: FunctionIr, parent: Int?, depth: Int) {
        // Called with depth already raised when entering a callee, so the limit is checked here
        // rather than in enqueue.
        if (depth > maxDepth) return noteDepthLimit()
        val flow = flowFor(fn.id) ?: return
        // Return statements are steps with an assignment whose target is Return.
        val returnSteps = fn.steps.filter { s -> s.assignments.any { a -> a.target == Target.Return } }
        if (returnSteps.isEmpty()) notes += "${fn.label} has no return statement whose value data flow reads."
        for (step in returnSteps) {
            val site = addStep(parent, TraceKind.RETURNED, fn, step.line, "${fn.label} returns it here.", false)
            // Each input is mapped to the graph nodes that hold its value at that step.
            for (input in step.assignments.filter { a -> a.target == Target.Return }.flatMap { it.inputs }) {
                for (n in flow.nodesFor(input, step.id)) enqueue(fn.id, n, site, depth)
            }
        }
    }

    // The call sites in the caller that go to the callee: the resolved ones on
    // the caller's line, else those on that line matching the call's name or
    // the callee's simple name.
    private fun findCallSites(caller: FunctionIr, callee: FunctionIr, call: CallerSite): List<CallSite> {
        // Call sites of the caller that call resolution links to this callee, taken by site index.
        val resolved = callees[caller.id].orEmpty().filterValues { it == callee.id }.keys
            .mapNotNull { caller.sites.getOrNull(it) }
        val onLine = resolved.filter { it.line == call.line }
        if (onLine.isNotEmpty()) return onLine
        // For example, a label "Repo.load(id)" gives "load".
        val named = callee.label.substringAfterLast('.').substringBefore('(')
        // The caller's recorded call name is tried first, then the callee's simple name.
        return caller.sites.filter { it.line == call.line && (it.name == (call.callName ?: named) || it.name == named) }
    }

    /**
     * Continues a backward trace from a parameter into each caller's matching argument, one call
     * deeper.
     */
    private fun traceParameterCallers(fn: FunctionIr, name: String, parent: Int, depth: Int) {
        val position = fn.params.indexOf(name)
        val callers = provider.findCallers(fn.id)
        // This check comes before the depth check, so the outside note is given even at the depth
        // limit.
        if (callers.isEmpty()) {
            notes += "Nothing in the folder calls ${fn.label}: `$name` comes from outside it (a framework, a test, the user)."
            return
        }
        if (depth + 1 > maxDepth) return noteDepthLimit()
        if (callers.size > maxCallers) notes += "${fn.label} has ${callers.size} callers; the first $maxCallers were followed."

        // An empty summary is enough here: this Callee only maps arguments to parameter positions.
        val calleeParams = Callee(fn.params, Summary.EMPTY, fn.owner)
        for (call in callers.take(maxCallers)) {
            // Registering the caller makes its queued nodes findable in functions.
            val caller = provider.findFunction(call.callerId) ?: continue
            register(caller)
            val flow = flowFor(caller.id) ?: continue
            for (site in findCallSites(caller, fn, call)) {
                // Argument positions that bind to this parameter, by position or by the argument's
                // name.
                val argIndexes = site.args.indices.filter { calleeParams.paramFor(it, site.argNames[it]) == position }
                if (argIndexes.isEmpty()) continue
                // A step is added only for call sites that actually pass the parameter.
                val passed = addStep(parent, TraceKind.PASSED, caller, site.line, "${caller.label} passes it to ${fn.label} here.", false)
                for (index in argIndexes) {
                    // Predecessors of the argument node are the caller's values passed in that
                    // slot.
                    for (n in flow.predecessors(
                            ValueNode.Arg(site.index, index))) {
                        enqueue(caller.id, n, passed, depth + 1)
                    }
                }
            }
        }
    }

    /**
     * Adds the field's declaration, then every write to the field in the functions that mention
     * it, and queues what each write stores.
     */
    private fun traceFieldWrites(fn: FunctionIr, field: Field, parent: Int?, depth: Int) {
        // The declaration and its initial value come first.
        provider.resolveCall(field.owner, fn.file, field.name)?.let { (file, declarations) ->
            declarations.findDefinition(field.owner, field.name)?.let { (line, code) ->
                findOrAddStep(parent, TraceKind.DECLARED, file, line, field.owner, code,
                    "`$field` is declared here, with the value it starts with.", certain = true)
            }
        }
        // Crossing into another function counts one call; for example, at depth 4 with maxDepth 4,
        // writes in the same function are still followed but other functions are noted and
        // skipped.
        for (other in provider.findFunctionsBySymbol(field.owner, fn.file, field.name)) {
            val crossing = if (other.id == fn.id) 0 else 1
            if (depth + crossing > maxDepth) { noteDepthLimit(); continue }
            register(other)
            val flow = flowFor(other.id) ?: continue
            for (step in other.steps) {
                // Only writes to this exact field count; those on another field with the same name
                // are not matched.
                val writes = step.assignments.filter { (it.target as? Target.FieldWrite)?.field == field }
                if (writes.isEmpty()) continue
                // One step per writing step, and all of that step's write inputs are queued under
                // it.
                val site = addStep(parent, TraceKind.FIELD_WRITE, other, step.line,
                    "`$field` may be set here (fields are merged per declaration).", certain = true)
                for (input in writes.flatMap { it.inputs }) {
                    for (source in flow.nodesFor(input, step.id)) enqueue(other.id, source, site, depth + crossing)
                }
            }
        }
    }

    /**
     * Handles one queued node forward, adding steps and queuing the nodes its value goes into.
     */
    private fun traceForward(todo: Pending) {
        val fn = functions[todo.functionId] ?: return
        val flow = flowFor(fn.id) ?: return

        // A field written by this node goes straight to its readers; it has no successors to walk.
        if (todo.node is ValueNode.FieldOut) {
            traceFieldReads(fn, todo.node.field, todo.parent, todo.depth)
            return
        }

        for (next in flow.successors(todo.node)) when (next) {
            is ValueNode.Def -> {
                // Each definition the value flows into becomes an assignment step, and the
                // definition is queued to go on.
                val def = flow.definitions.definitions[next.index]
                val write = fn.steps[def.step]
                val weak = write.assignments.any { it.weak && (it.target as? Target.Local)?.name == def.name }
                val site = addStep(todo.parent, TraceKind.ASSIGNED, fn, write.line, "It goes into `${def.name}` here.", weak)
                enqueue(fn.id, next, site, todo.depth)
            }
            is ValueNode.Arg -> traceArgument(fn, flow, next, todo)
            is ValueNode.Receiver -> {
                // A resolved receiver is queued as its own node, so its successors are walked on a
                // later round.
                val resolved = callees[fn.id]?.get(next.site)?.let { functions[it] }
                if (resolved == null) {
                    // An unresolved call's result is made from its receiver.
                    if (ValueNode.Result(next.site) in flow.successors(next)) {
                        val call = fn.sites[next.site]
                        val site = addStep(todo.parent, TraceKind.OUTSIDE, fn, call.line,
                            "It is the receiver of `${call.name}(…)`, not linked to one function in the folder; what that returns is made from it.",
                            false)
                        enqueue(fn.id, ValueNode.Result(next.site), site, todo.depth)
                    }
                } else {
                    enqueue(fn.id, next, todo.parent, todo.depth)
                }
            }
            is ValueNode.Result -> enqueue(fn.id, next, todo.parent, todo.depth)
            ValueNode.Returned -> {
                // Steps on the path from this node to the return, one RETURNED step per distinct
                // line.
                val lines = flow.stepsBetween(todo.node, next).map { fn.steps[it].line }.distinct()
                val sites = lines.map { addStep(todo.parent, TraceKind.RETURNED, fn, it, "${fn.label} returns it here.", false) }
                // Callers getting the value back hang under the first return step.
                traceReturnUses(fn, sites.firstOrNull() ?: todo.parent, todo.depth)
            }
            is ValueNode.FieldOut -> {
                // One step per step that writes the field; the first one is the parent for the
                // readers.
                val lines = flow.stepsBetween(todo.node, next).map { step ->
                    addStep(todo.parent, TraceKind.FIELD_WRITE, fn, fn.steps[step].line, "It is written to `${next.field}` here.", certain = true)
                }
                traceFieldReads(fn, next.field, lines.firstOrNull() ?: todo.parent, todo.depth)
            }
            is ValueNode.SinkIn -> if (todo.node !is ValueNode.Receiver)
                for (step in flow.stepsBetween(todo.node, next)) {
                    addStep(todo.parent, TraceKind.OUTSIDE, fn, fn.steps[step].line,
                        "It is passed to `${next.name}(…)`, not linked to one function in the folder.", false)
                }
            is ValueNode.FieldIn -> Unit
        }
    }

    // Follows an argument into the called function's parameter; an unresolved
    // call carries it to the call's result instead.
    private fun traceArgument(fn: FunctionIr, flow: FlowGraph, arg: ValueNode.Arg, todo: Pending) {
        // Carries a forward trace through a call argument.
        val call = fn.sites[arg.site]
        val resolved = callees[fn.id]?.get(arg.site)?.let { functions[it] }
        if (resolved == null) {
            val site = addStep(todo.parent, TraceKind.OUTSIDE, fn, call.line,
                "It is passed to `${call.name}(…)`, not linked to one function in the folder; what that returns is made from it.", false)
            enqueue(fn.id, ValueNode.Result(arg.site), site, todo.depth)
            return
        }
        // Whether the argument also reaches the call's result and that result goes on.
        val resultGoesOn = ValueNode.Result(arg.site) in flow.successors(arg) &&
                flow.successors(ValueNode.Result(arg.site)).isNotEmpty()
        // Past the depth limit the callee is not entered, but the result is kept at the current
        // depth.
        if (todo.depth + 1 > maxDepth) {
            noteDepthLimit()
            if (resultGoesOn) enqueue(fn.id, ValueNode.Result(arg.site), todo.parent, todo.depth)
            return
        }
        // Maps the argument to the callee's parameter by position or by name; with no match the
        // trace stops here without a step.
        val paramIndex = Callee(resolved.params, Summary.EMPTY, resolved.owner)
            .paramFor(arg.position, call.argNames[arg.position])
        val name = paramIndex?.let { resolved.params[it] } ?: return
        val calleeFlow = flowFor(resolved.id) ?: return
        // The parameter's definition sits on the entry step.
        val param = calleeFlow.definitions.findDefinition(FunctionIr.ENTRY, name) ?: return
        val passed = addStep(todo.parent, TraceKind.PASSED, fn, call.line, "It is passed to ${resolved.label} here.", false)
        val entered = addStep(passed, TraceKind.PARAMETER, resolved, resolved.steps[FunctionIr.ENTRY].line, "As `$name` in ${resolved.label}.", false)
        // The callee's parameter is followed one call deeper, under a PARAMETER step.
        enqueue(resolved.id, ValueNode.Def(param.index), entered, todo.depth + 1)
        // The callee will not be followed back out, so keep the call's result.
        if (resultGoesOn && todo.depth + 2 > maxDepth) enqueue(fn.id, ValueNode.Result(arg.site), passed, todo.depth)
    }

    // Follows a returned value to each call site that gets it back.
    private fun traceReturnUses(fn: FunctionIr, parent: Int?, depth: Int) {
        // With no callers the trace stops without a note, unlike the backward case.
        val callers = provider.findCallers(fn.id)
        if (callers.isEmpty()) return
        // Each caller is one call deeper.
        if (depth + 1 > maxDepth) return noteDepthLimit()
        if (callers.size > maxCallers) notes += "${fn.label} has ${callers.size} callers; the first $maxCallers were followed."
        for (call in callers.take(maxCallers)) {
            val caller = provider.findFunction(call.callerId) ?: continue
            register(caller)
            flowFor(caller.id) ?: continue
            for (site in findCallSites(caller, fn, call)) {
                val node = ValueNode.Result(site.index)
                // Skips results already queued before adding a step, so no USED step is left with
                // nothing under it.
                if ((caller.id to node) in visited) continue
                val used = addStep(parent, TraceKind.USED, caller, site.line, "${caller.label} gets it back here.", false)
                enqueue(caller.id, node, used, depth + 1)
            }
        }
    }

    // Follows a field into every function that reads it.
    private fun traceFieldReads(fn: FunctionIr, field: Field, parent: Int?, depth: Int) {
        // Same depth rule as traceFieldWrites: the same function costs no call, others cost one.
        for (other in provider.findFunctionsBySymbol(field.owner, fn.file, field.name)) {
            val crossing = if (other.id == fn.id) 0 else 1
            if (depth + crossing > maxDepth) { noteDepthLimit(); continue }
            register(other)
            val flow = flowFor(other.id) ?: continue

            // The steps of that function that read the field.
            val reads = flow.stepsOf(ValueNode.FieldIn(field))
            if (reads.isEmpty()) continue

            // One FIELD_READ step per reading step; the first is the parent of the queued node.
            val site = reads.map { step -> addStep(parent, TraceKind.FIELD_READ, other, other.steps[step].line, "`$field` is read here (fields are merged per declaration).", certain = true) }.first()
            // The read node is queued once per function, and its successors are walked forward
            // from there.
            enqueue(other.id, ValueNode.FieldIn(field), site, depth + crossing)
        }
    }

    /**
     * The first registration of an id is kept.
     */
    private fun register(fn: FunctionIr) { functions.putIfAbsent(fn.id, fn) }

    /**
     * Returns the cached graph when there is one; otherwise it loads the function and its
     * reachable call targets and builds the graph.
     */
    private fun flowFor(id: String): FlowGraph? {
        analyses[id]?.let { return it }
        // A function not yet known is fetched from the provider and registered.
        val start = functions[id] ?: provider.findFunction(id)?.also { register(it) } ?: return null
        // Load the call targets reachable from the function, up to the function cap.
        val loaded = ArrayList<String>()
        // Breadth-first over call targets, starting at this function.
        val pending = ArrayDeque<String>()
        pending.addLast(start.id)
        while (pending.isNotEmpty()) {
            val id = pending.removeFirst()
            // A function whose call targets are already mapped is not reloaded, across traces too.
            if (id in callees) continue
            val targets = provider.findCallees(id)
            callees[id] = targets
            loaded.add(id)
            for (callee in targets.values.distinct()) {
                // A known function that still lacks a call map is queued, so its targets get
                // loaded.
                if (callee in functions) { if (callee !in callees) pending.addLast(callee); continue }
                // A target skipped at the cap stays unresolved for its callers, which then treat
                // the call as going out of the folder.
                if (functions.size >= maxFunctions) { limited = true; continue }
                // Targets the provider cannot find are left out.
                provider.findFunction(callee)?.let { register(it); pending.addLast(callee) }
            }
        }
        // Recompute the summaries whenever new functions were loaded.
        if (loaded.isNotEmpty()) {
            // New functions can change every summary, so all summaries are rebuilt and every
            // cached graph is dropped.
            summaries = Summaries(ProgramIndex(functions, callees)).computeSummaries()
            analyses.clear()
        }
        // Built from the current summaries and cached under the requested id.
        val flow = ProgramIndex(functions, callees).buildInput(start.id, summaries)
        analyses[id] = flow
        return flow
    }
}
