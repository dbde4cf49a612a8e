package app.flow

import com.altatix.dataflow.cfg.Expr
import com.altatix.dataflow.cfg.Shape
import com.altatix.dataflow.ir.Assignment
import com.altatix.dataflow.ir.CallSite
import com.altatix.dataflow.ir.Field
import com.altatix.dataflow.ir.FunctionIr
import com.altatix.dataflow.ir.Input
import com.altatix.dataflow.ir.Step
import com.altatix.dataflow.ir.StepKind
import com.altatix.dataflow.ir.Target

/**
 * Builds a [FunctionIr] from one function's AST, asking the language's rules for the facts
 * that differ between languages and walking the control flow held in the [Shape]s.
 *
 * Every shape walks its own branches and joins them, and every step's reads, writes and the
 * calls it makes are gathered from its own code.
 */
class FunctionIrBuilder(
    private val analysis: LanguageRules,
    private val source: SourceText,
    private val ownerName: String?,
    private val fieldNames: Set<String>,
) {
    /**
     * Build one function per instance, because EXIT being id 1 depends on the step list starting
     * empty.
     */
    private companion object {
        /** The EXIT step is always the second step built. */
        const val EXIT_STEP = FunctionIr.EXIT
    }

    /** A step as it is being built, before the steps it flows into are known. */
    private class PendingStep(
        val kind: StepKind,
        val startByte: Int,
        val endByte: Int,
        val label: String,
        val effects: StepEffects,
    )

    /** What a step writes, what it reads and the call sites it makes. */
    private class StepEffects {
        /**
         * Writes in the order they were found; `build` drops duplicates when the step is finished.
         */
        val assignments: MutableList<Assignment> = mutableListOf()
        val inputs: MutableSet<Input> = linkedSetOf()
        /**
         * Positions in [callSites] of the calls this step makes.
         */
        val indexes: MutableList<Int> = mutableListOf()
    }

    /** What the piece of code just built leaves behind: where it starts and where it ends. */
    private class Outcome(val entry: Int, val exits: List<Int>)

    /**
     * A level that `break` and `continue` can leave through: a loop, a switch, or a labeled
     * statement.
     *
     * [exitStep] is where a `continue` goes; [breakable] says whether an unlabeled `break` may
     * leave this level; [pending] collects the steps that break out of it; [continued] records
     * that a `continue` reached it.
     */
    private class Scope(
        val label: String?,
        val exitStep: Int?,
        val breakable: Boolean = true,
        val pending: MutableList<Int> = mutableListOf(),
        var continued: Boolean = false,
    )

    /** A `break` or `continue` from step [site] aiming at [scope], which sits at [index] on the scope stack. */
    private class JumpRecord(val scope: Scope, val index: Int, val isBreak: Boolean, val site: Int)

    /** `finally` runs on the way out of a `try` however control leaves it. */
    private class TryScope(val hasFinally: Boolean, val depth: Int) {
        /**
         * Every step built while this `try` is on the stack, including steps of nested statements,
         * so any of them can reach a handler.
         */
        val enclosedSteps: MutableList<Int> = mutableListOf()
        /**
         * Steps leaving the function that must first run this `finally`.
         */
        val pendingExits: MutableList<Int> = mutableListOf()
        /**
         * `break`/`continue` steps that must first run this `finally`.
         */
        val pendingJumps: MutableList<JumpRecord> = mutableListOf()
    }

    private val steps = mutableListOf<PendingStep>()
    /**
     * Sets, so an edge added twice from different paths is kept once.
     */
    private val successors = mutableListOf<MutableSet<Int>>()
    private val callSites = mutableListOf<CallSite>()
    private val warnings = mutableListOf<String>()
    private val scopes = ArrayDeque<Scope>()
    private val tries = ArrayDeque<TryScope>()
    /**
     * Filled in by `build` and read by every name lookup, so it must be set before any statement
     * is built.
     */
    private var localNames: Set<String> = emptySet()

    fun build(body: SyntaxNode, functionId: String, label: String, file: String): FunctionIr {
        val names = analysis.extractNameLists(body, source)
        // The first name of each group is the parameter itself.
        val parameters = names.mapNotNull { it.firstOrNull() }
        // The node and whether it is an expression body; null when there is no body to build.
        val resolvedBody = analysis.functionBody(body, source)
        localNames = buildSet {
            names.forEach { addAll(it) }
            // Names declared anywhere in the body count as locals from the start, so a read before
            // the declaration still resolves to the local.
            resolvedBody?.first?.let { addAll(collectNestedNames(it)) }
        }

        // ENTRY is built first and gets id 0.
        val entry = PendingStep(StepKind.ENTRY, body.startByte, body.startByte, body.lineOfStart(), StepEffects())
        // Parameters are written at ENTRY with no inputs, so later reads of them trace back to the
        // function's start.
        parameters.forEach { entry.effects.assignments.add(Assignment(Target.Local(it), emptySet())) }
        val entryId = addStep(entry)
        // Built second so its id matches EXIT_STEP.
        addStep(PendingStep(StepKind.EXIT, body.endByte, body.endByte, "", StepEffects()))
        // Names after the first in a group take the first one's value.
        val declared = names.filter { it.size > 1 }
        val declaration = if (declared.isEmpty()) {
            null
        } else {
            val effects = StepEffects()
            declared.forEach { group ->
                val value = setOf<Input>(Input.Local(group.first()))
                // The step reads each group's first name, and every other name in the group gets
                // that value.
                effects.inputs.addAll(value)
                group.drop(1).forEach { effects.assignments.add(Assignment(Target.Local(it), value)) }
            }
            addStep(PendingStep(StepKind.STATEMENT, body.startByte, body.startByte, body.lineOfStart(), effects))
        }
        // An expression body returns its value; any other body is built as a statement.
        val bodyOutcome = resolvedBody?.let { (node, isExpression) ->
            if (isExpression) buildReturn(node, node) else buildBlockOrNull(node)
        }

        // ENTRY flows to the declaration step if there is one, else to the body, else straight to
        // EXIT.
        addSuccessor(entryId, declaration ?: bodyOutcome?.entry ?: EXIT_STEP)
        if (declaration != null) addSuccessor(declaration, bodyOutcome?.entry ?: EXIT_STEP)
        bodyOutcome?.exits?.forEach { addSuccessor(it, EXIT_STEP) }

        return FunctionIr(
            functionId,
            label,
            file,
            parameters,
            steps.mapIndexed { id, step ->
                Step(id, step.kind, source.lineAt(step.startByte), source.lineAt(maxOf(step.startByte, step.endByte - 1)), step.label, step.effects.assignments.distinct(), step.effects.inputs, step.effects.indexes)
            },
            successors.map { it.toList() },
            callSites.toList(),
            warnings.distinct(),
            ownerName,
        )
    }

    /** All names declared below [root], not looking into nested functions. */
    private fun collectNestedNames(root: SyntaxNode): Set<String> {
        val collected = LinkedHashSet<String>()
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(root)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            // Nested functions keep their own names, but the root is walked even when it is a
            // function.
            if (node !== root && analysis.isFunctionNode(node)) continue
            collected.addAll(analysis.declaredNames(node, source))
            val children = node.children()
            // Pushed in reverse, so children are popped and their names collected in source order.
            for (i in children.lastIndex downTo 0) stack.addLast(children[i])
        }
        return collected
    }

    // --- Building a step ---

    private fun addStep(step: PendingStep): Int {
        steps.add(step)
        successors.add(mutableSetOf())
        val id = steps.lastIndex
        // Every open `try` records the step, not only the innermost, because an outer handler can
        // catch what an inner one lets through.
        tries.forEach { it.enclosedSteps.add(id) }
        return id
    }

    /**
     * The end is never before the start; with no condition the end falls back to the start, giving
     * a zero-width step.
     */
    private fun addStepAt(kind: StepKind, start: SyntaxNode, endByte: Int, effects: StepEffects): Int =
        addStep(PendingStep(kind, start.startByte, maxOf(start.startByte, endByte), start.lineOfStart(), effects))

    private fun addSuccessor(from: Int, to: Int) {
        successors[from].add(to)
    }

    /**
     * A step's label is the first line of its source text, trimmed.
     */
    private fun SyntaxNode.lineOfStart(): String =
        source.textOf(this).lineSequence().firstOrNull()?.trim().orEmpty()

    // --- Building what a shape means ---

    /** A sequence of statements. A label written apart from its statement names the one below it. */
    private fun buildBlock(statements: List<SyntaxNode>): Outcome? {
        var entry: Int? = null
        var exits: List<Int> = emptyList()
        var label: String? = null
        for (statement in statements) {
            if (statement.isError) continue
            val shape = analysis.buildShape(statement, source)
            if (shape is Shape.LabelOnly) {
                label = shape.label
                continue
            }
            val outcome = buildStatement(statement, shape, label)
            // A label applies only to the statement right after it, even if that statement builds
            // to nothing.
            label = null
            if (outcome == null) continue
            // The first statement that builds gives the block its entry; later ones are joined to
            // the exits of the one before.
            if (entry == null) entry = outcome.entry else exits.forEach { addSuccessor(it, outcome.entry) }
            exits = outcome.exits
            if (exits.isEmpty()) break // everything below this is unreachable
        }
        return entry?.let { Outcome(it, exits) }
    }

    /** Builds a block whose scope can be left by name, or not at all. */
    private fun buildLabeledBlock(statements: List<SyntaxNode>, label: String?): Outcome? {
        // Nothing can aim at an unlabeled block's scope, so there is no scope to find.
        if (label == null) return buildBlock(statements)
        // Not breakable and no exitStep, so only a `break` naming this label can leave it.
        val scope = Scope(label, exitStep = null, breakable = false)
        scopes.addLast(scope)
        val body = buildBlock(statements)
        scopes.removeLast()
        // Labeled `break`s aimed at this block leave along with its normal exits.
        return body?.let { Outcome(it.entry, (it.exits + scope.pending).distinct()) }
    }

    private fun buildIf(node: SyntaxNode, shape: Shape.If): Outcome {
        // The decision step spans from the statement's start to the end of its condition.
        val decision = addStepAt(StepKind.DECISION, node, shape.condition?.endByte ?: node.startByte, inputsOfCondition(shape.condition))
        val exits = mutableListOf<Int>()
        listOf(shape.then, shape.otherwise).forEach { branch ->
            val outcome = buildBlockOrNull(branch)
            // A missing `else` builds to null, so the decision itself is a way out.
            if (outcome == null) exits.add(decision) // an empty branch falls through
            else {
                addSuccessor(decision, outcome.entry)
                exits.addAll(outcome.exits)
            }
        }
        return Outcome(decision, exits.distinct())
    }

    private fun buildSwitch(node: SyntaxNode, shape: Shape.Switch, label: String?): Outcome {
        val selectorEffects = StepEffects()
        val selectorInputs = shape.subject?.let { inputsOf(it, selectorEffects, emptySet(), isWrite = false) } ?: emptySet()
        // A switch that binds its subject to a name assigns that name here.
        val subjectVar = shape.subjectVar
        if (subjectVar != null && shape.subject != null) {
            selectorEffects.assignments.add(Assignment(Target.Local(subjectVar), selectorInputs))
        }
        // Every `case` test belongs to the step that chooses which way to go.
        shape.cases.flatMap { it.tests }.forEach { addInputs(it, selectorEffects) }
        // The case tests are read by this step, not by the cases they guard.
        val decision = addStepAt(StepKind.DECISION, node, shape.subject?.endByte ?: node.startByte, selectorEffects)

        // A `continue` inside passes this switch by to the loop around it; an unlabeled `break`
        // stops at this switch only where cases fall through.
        val scope = Scope(label, exitStep = null, breakable = shape.fallsThrough)
        // A scope is pushed only when a jump could aim at it: unlabeled `break` needs
        // fall-through, named `break` needs a label.
        val scoped = shape.fallsThrough || label != null
        if (scoped) scopes.addLast(scope)
        val exits = mutableListOf<Int>()
        var fallthrough = emptyList<Int>()
        shape.cases.forEach { case ->
            val body = buildBlock(case.body)
            if (body == null) {
                // An empty `case` ahead of a populated one still lets control reach it.
                if (shape.fallsThrough) fallthrough = (fallthrough + decision).distinct()
                else exits.add(decision)
                // An empty case in a non-falling switch adds the decision as an exit.
                return@forEach
            }
            addSuccessor(decision, body.entry)
            // Steps still falling from earlier cases enter this body; without fall-through this
            // list stays empty.
            fallthrough.forEach { addSuccessor(it, body.entry) }
            // Where cases fall through, the end of one case leads into the next.
            if (shape.fallsThrough) fallthrough = body.exits
            else exits.addAll(body.exits)
        }
        if (scoped) scopes.removeLast()
        // Whatever falls out of the last case leaves the switch.
        exits.addAll(fallthrough)
        // When no scope was pushed this is empty, because nothing could add to it.
        exits.addAll(scope.pending)
        // Only a switch that can miss every `case` leaves from the decision itself.
        if (!shape.cases.any { it.isDefault }) exits.add(decision)
        return Outcome(decision, exits.distinct())
    }

    private fun buildLoop(node: SyntaxNode, shape: Shape.Loop, label: String?): Outcome {
        val initialization = buildBlock(shape.init)
        // One LOOP step holds the condition's reads, the iterable's reads and the loop variables'
        // writes.
        val loopEffects = inputsOfCondition(shape.condition)

        // The loop variables take their values from what is iterated.
        shape.iterable?.let { receiver ->
            val value = inputsOf(receiver, loopEffects, emptySet(), isWrite = false)
            // Every loop variable takes all of the iterable's reads.
            shape.variables.forEach { loopEffects.assignments.add(Assignment(Target.Local(it), value)) }
        }
        // A body-first loop checks after the body, so its check step is placed at the condition.
        val anchor = if (shape.bodyFirst) shape.condition ?: node else node
        val checkEnd = if (shape.bodyFirst) {
            anchor.endByte
        } else {
            listOfNotNull(shape.condition, shape.iterable).maxOfOrNull { it.endByte } ?: node.startByte
        }
        // Steps are numbered in build order: initialization, check, update, then body.
        val check = addStepAt(StepKind.LOOP, anchor, checkEnd, loopEffects)

        val afterUpdate = buildBlock(shape.update)
        afterUpdate?.exits?.forEach { addSuccessor(it, check) }

        // `continue` goes to the update if there is one, else straight back to the check.
        val scope = Scope(label, exitStep = afterUpdate?.entry ?: check)
        scopes.addLast(scope)
        val body = buildBlockOrNull(shape.body)
        scopes.removeLast()
        val bodyExits = body?.exits ?: emptyList()

        if (body != null) addSuccessor(check, body.entry)
        val whereFallThrough = if (body == null) listOf(check) else bodyExits
        // The body's end goes to the update or check; an empty body makes the check loop back onto
        // itself.
        whereFallThrough.forEach { addSuccessor(it, afterUpdate?.entry ?: check) }
        // Initialization leads into the body first for a body-first loop, into the check
        // otherwise.
        initialization?.exits?.forEach { addSuccessor(it, if (shape.bodyFirst) (body?.entry ?: check) else check) }

        // A loop with no iterable and no condition, or a condition of `true`, never leaves by its check.
        val condition = shape.condition
        // Text such as `(true)` is unwrapped once before comparing, so it also counts as endless.
        val runsForever = shape.iterable == null && (condition == null ||
            source.textOf(condition).trim().removeSurrounding("(", ")").trim() == "true")
        // A body-first loop whose body never reaches its end, and that nothing continues, never reaches the check.
        val checkUnreachable = shape.bodyFirst && body != null && bodyExits.isEmpty() && !scope.continued
        val conditionFalse = if (!runsForever && !checkUnreachable) listOf(check) else emptyList()

        // `break`s aimed at this loop leave alongside a false check.
        return Outcome(initialization?.entry ?: if (shape.bodyFirst) (body?.entry ?: check) else check,
            conditionFalse + scope.pending)
    }

    private fun buildTry(node: SyntaxNode, shape: Shape.Try): Outcome {
        // A zero-width step at the `try`'s start, so a handler is reachable even when the body
        // builds to nothing.
        val entry = addStepAt(StepKind.STATEMENT, node, node.startByte, StepEffects())
        // depth is the scope-stack size here; routeJump compares it with a jump target's index.
        val scope = TryScope(hasFinally = shape.finally != null, depth = scopes.size)
        tries.addLast(scope)
        val body = buildBlockOrNull(shape.body)
        tries.removeLast()
        // Taken before handlers are built, so handler steps get no edges into handlers of the same
        // `try`.
        val enclosed = scope.enclosedSteps.toList()
        val exits = mutableListOf<Int>()
        if (body == null) exits.add(entry) else {
            addSuccessor(entry, body.entry)
            exits.addAll(body.exits)
        }

        // With a `finally`, the `try` stays open while handlers are built, so returns and jumps
        // inside a handler still pass through it.
        if (shape.finally != null) tries.addLast(scope)
        for (case in shape.catches) {
            val caught = StepEffects()
            case.name?.let { caught.assignments.add(Assignment(Target.Local(it), emptySet())) }
            val start = addStep(PendingStep(StepKind.STATEMENT, case.body?.startByte ?: node.startByte,
                case.body?.startByte ?: node.startByte, "catch ${case.name.orEmpty()}".trim(), caught))
            // Any step of the body may throw into the handler.
            addSuccessor(entry, start)
            enclosed.forEach { addSuccessor(it, start) }
            val handler = buildBlockOrNull(case.body)
            if (handler == null) exits.add(start) else {
                addSuccessor(start, handler.entry)
                exits.addAll(handler.exits)
            }
        }
        // Closed before the `finally` is built, so exits and jumps inside it, and those deferred
        // from it, go to the next outer `finally` or EXIT.
        if (shape.finally != null) tries.removeLast()

        val finalizer = buildBlockOrNull(shape.finally)
        if (finalizer == null) {
            // A `finally` that builds to nothing has still collected exits and jumps; they go on
            // from where they were.
            if (scope.pendingExits.isNotEmpty()) deferToFinally(scope.pendingExits)
            scope.pendingJumps.forEach { routeJump(it, listOf(it.site)) }
            return Outcome(entry, exits.distinct())
        }

        // Every way out of the body and handlers enters the `finally`.
        exits.forEach { addSuccessor(it, finalizer.entry) }
        scope.pendingExits.forEach { addSuccessor(it, finalizer.entry) }
        // A jump reaches its target only after the `finally`, from each of its exits.
        scope.pendingJumps.forEach { addSuccessor(it.site, finalizer.entry) }
        // Returns carry on from the `finally`'s exits to the next outer `finally` or EXIT.
        if (scope.pendingExits.isNotEmpty()) deferToFinally(finalizer.exits)
        scope.pendingJumps.forEach { routeJump(it, finalizer.exits) }
        // If nothing can fall out of the body and handlers, nothing falls out of the `finally` either.
        return Outcome(entry, if (exits.isEmpty()) emptyList() else finalizer.exits)
    }

    /** Steps that leave the function go through the innermost `finally`, or straight to EXIT. */
    private fun deferToFinally(exits: List<Int>) {
        val scope = tries.lastOrNull { it.hasFinally }
        if (scope != null) scope.pendingExits.addAll(exits) else exits.forEach { addSuccessor(it, EXIT_STEP) }
    }

    /** Control leaves through the `finally` of every `try` between the jump and the scope it aims at. */
    private fun routeJump(jump: JumpRecord, targets: List<Int>) {
        // The innermost `try` with a `finally` that lies inside the target scope runs first.
        val next = tries.lastOrNull { it.hasFinally && it.depth > jump.index }
        // A `try` runs its `finally` only if it lies inside the target scope. Example: a loop
        // scope at index 0 and a `try` built with one scope open (depth 1), 1 > 0, so a `break`
        // from inside passes through that `finally`.
        if (next != null) targets.forEach { next.pendingJumps.add(JumpRecord(jump.scope, jump.index, jump.isBreak, it)) }
        else if (jump.isBreak) jump.scope.pending.addAll(targets)
        else {
            // Lets a body-first loop know its check is still reachable.
            jump.scope.continued = true
            jump.scope.exitStep?.let { check -> targets.forEach { addSuccessor(it, check) } }
        }
    }

    private fun exitAt(exitStep: Int): Outcome {
        // The step ends control flow here; its way to EXIT goes through any enclosing `finally`.
        deferToFinally(listOf(exitStep))
        return Outcome(exitStep, emptyList())
    }

    private fun buildReturn(value: SyntaxNode?, node: SyntaxNode): Outcome {
        val effects = StepEffects()
        val inputs = value?.let { inputsOf(it, effects, emptySet(), isWrite = false) } ?: emptySet()
        // A bare `return` writes the return value with no inputs.
        effects.assignments.add(Assignment(Target.Return, inputs))
        val step = addStepAt(StepKind.RETURN, node, node.endByte, effects)
        return exitAt(step)
    }

    private fun buildJump(node: SyntaxNode, shape: Shape.Jump): Outcome {
        val step = addStepAt(StepKind.JUMP, node, node.endByte, StepEffects())
        // A labeled jump matches by name, an unlabeled `break` needs a breakable scope, and an
        // unlabeled `continue` needs one with an exitStep.
        val find: (Scope) -> Boolean = when {
            shape.label != null -> { scope -> scope.label == shape.label }
            shape.isBreak -> { scope -> scope.breakable }
            else -> { scope -> scope.exitStep != null }
        }
        // The innermost matching scope wins.
        val index = scopes.indexOfLast(find)
        if (index < 0) {
            warnings.add("`${node.lineOfStart()}` at line ${node.startLine()} names no loop around it; it is read as leaving the function.")
            // A jump with no matching scope is built like a `return`.
            return exitAt(step)
        }
        val scope = scopes[index]
        val jump = JumpRecord(scope, index, shape.isBreak, step)
        routeJump(jump, listOf(step))
        return Outcome(step, emptyList())
    }

    private fun buildDeclare(node: SyntaxNode, shape: Shape.Declare): Outcome {
        val effects = StepEffects()
        val received = shape.value?.let { inputsOf(it, effects, emptySet(), isWrite = false) }
        // The extra values are read with isWrite set, so writes inside them keep the target's old
        // value.
        val extra = shape.extraValues.flatMapTo(mutableListOf()) { inputsOf(it, effects, emptySet(), isWrite = true) }
        // Every value the declaration may take reaches every name it declares.
        val inputs = when {
            received != null -> received + extra
            extra.isNotEmpty() -> extra.toSet()
            else -> null
        }
        // A declaration with no value and no extra values writes nothing to its names.
        if (inputs != null) {
            shape.names.forEach { effects.assignments.add(Assignment(Target.Local(it), inputs)) }
        }
        val step = addStepAt(StepKind.STATEMENT, node, node.endByte, effects)
        return Outcome(step, listOf(step))
    }

    /** Builds one statement as the analysis reported its shape. */
    private fun buildStatement(node: SyntaxNode, shape: Shape, label: String?): Outcome? = when (shape) {
        is Shape.Block -> buildLabeledBlock(shape.statements, label)
        is Shape.If -> buildIf(node, shape)
        is Shape.Switch -> buildSwitch(node, shape, label)
        is Shape.Loop -> buildLoop(node, shape, label)
        is Shape.Try -> buildTry(node, shape)
        is Shape.Return -> buildReturn(shape.value, node)
        is Shape.Throw -> exitAt(addStepAt(StepKind.THROW, node, node.endByte, inputsOfCondition(shape.value)))
        is Shape.Jump -> buildJump(node, shape)
        is Shape.Labeled -> buildBlockOrNull(shape.statement, shape.label)
        is Shape.LabelOnly -> null
        is Shape.Declare -> buildDeclare(node, shape)
        is Shape.Expression -> buildExpression(node, shape.node)
        Shape.Nothing -> null
    }

    private fun buildBlockOrNull(node: SyntaxNode?, label: String? = null): Outcome? =
        node?.let { buildStatement(it, analysis.buildShape(it, source), label) }

    // --- Effects, gathered from what the code says ---

    /**
     * An expression statement. A method called on a local or a field is taken to change that
     * receiver, with what the call's arguments read.
     */
    private fun buildExpression(statement: SyntaxNode, valueNode: SyntaxNode): Outcome {
        val effects = StepEffects()
        // Only a call, possibly behind `await`, parentheses or `!!`, marks its receiver as
        // changed.
        val call = unwrapExpression(valueNode)?.let { analysis.buildExpr(it, source) as? Expr.Call }
        val callee = call?.receiver?.let { targetOf(it, emptySet()) }
        val callSitesBefore = effects.indexes.size
        val assigned = inputsOf(valueNode, effects, emptySet(), isWrite = false)

        // The receiver is rewritten with its old value plus everything the arguments of this
        // statement's calls read. Example: `list.add(x)` makes `list` depend on `list` and `x`.
        if (callee != null) {
            val newSites = effects.indexes.drop(callSitesBefore).flatMap { callSites[it].args.flatten() }
            when (callee) {
                is Target.Local -> {
                    effects.inputs.add(Input.Local(callee.name))
                    // Marked compound, so the old value is kept rather than replaced.
                    effects.assignments.add(Assignment(callee, setOf<Input>(Input.Local(callee.name)) + newSites, true))
                }
                is Target.FieldWrite -> {
                    effects.inputs.add(Input.FieldRead(callee.field))
                    effects.assignments.add(Assignment(callee, setOf<Input>(Input.FieldRead(callee.field)) + newSites, true))
                }
                Target.Return -> {}
            }
        }
        effects.inputs.addAll(assigned)
        val step = addStepAt(StepKind.STATEMENT, statement, statement.endByte, effects)
        return Outcome(step, listOf(step))
    }

    /** The call an expression statement makes, looking through `await`, parentheses and `!!`. */
    private fun unwrapExpression(node: SyntaxNode): SyntaxNode? = when (analysis.buildExpr(node, source)) {
        is Expr.Call -> node
        is Expr.Other -> {
            // Only these wrappers are looked through, via their first child that parsed.
            if (node.type() in setOf("await_expression", "parenthesized_expression", "non_null_expression")) {
                node.children().firstOrNull { !it.isError }?.let { unwrapExpression(it) }
            } else {
                null
            }
        }
        else -> null
    }

    private fun inputsOfCondition(node: SyntaxNode?): StepEffects {
        val effects = StepEffects()
        if (node != null) addInputs(node, effects)
        return effects
    }

    private fun addInputs(node: SyntaxNode, effects: StepEffects, exclude: Set<String> = emptySet(), isWrite: Boolean = false) {
        effects.inputs.addAll(inputsOf(node, effects, exclude, isWrite))
    }

    /**
     * What an expression reads. Writes and calls made on the way are recorded on [effects];
     * names in [exclude] are not read. With [isWrite] set, any assignment inside keeps what
     * its target held before.
     */
    private fun inputsOf(node: SyntaxNode, effects: StepEffects, exclude: Set<String> = emptySet(), isWrite: Boolean = false): Set<Input> {
        val inputs: Set<Input> = when (val expr = analysis.buildExpr(node, source)) {
            is Expr.Name -> inputForName(expr.name, exclude)
            Expr.This, Expr.Constant -> emptySet()
            is Expr.Member -> memberInputs(expr, effects, exclude, isWrite)
            is Expr.Index -> {
                val target = inputsOf(expr.target, effects, exclude, isWrite)
                val index = expr.index?.let { inputsOf(it, effects, exclude, isWrite) } ?: emptySet()
                target + index
            }
            is Expr.Call -> callInputs(node, expr, effects, exclude, isWrite)
            is Expr.Assign -> {
                val value = expr.value?.let { inputsOf(it, effects, exclude, isWrite) } ?: emptySet()
                // Writes inside a conditional arm, a short-circuit right side, an extra value or a
                // lambda may not happen, so they keep the target's old value.
                val previous = assignTo(expr.target, value, expr.compound || isWrite || exclude.isNotEmpty(), effects, exclude, isWrite)
                // A compound assignment such as `+=` yields the new value and the old one; a plain
                // assignment yields only the new value.
                if (expr.compound) value + previous else value
            }
            is Expr.Update -> assignTo(expr.target, emptySet(), true, effects, exclude, isWrite)
            is Expr.Lambda -> {
                // Lambda parameters and the lambda's own declarations are not outer reads.
                val declared = expr.body?.let { collectNestedNames(it) } ?: emptySet()
                // The marker keeps the exclusions non-empty, so writes inside the lambda keep old values.
                expr.body?.let {
                    inputsOf(it, effects, exclude + expr.params + declared + "\u0000lambda", true)
                } ?: emptySet()
            }
            is Expr.Choice -> {
                expr.conditions.forEach { addInputs(it, effects, exclude, isWrite) }
                // Only one arm runs, and the right side of a short-circuit may not run, so writes
                // in them keep old values.
                expr.arms.flatMapTo(LinkedHashSet<Input>()) { inputsOf(it, effects, exclude, true) }
            }
            is Expr.ShortCircuit ->
                inputsOf(expr.left, effects, exclude, isWrite) + inputsOf(expr.right, effects, exclude, true)
            is Expr.Return -> {
                val value = expr.value?.let { inputsOf(it, effects, exclude, isWrite) } ?: emptySet()
                // A `return` inside an expression writes the return value but gives the expression
                // no value.
                effects.assignments.add(Assignment(Target.Return, value))
                emptySet()
            }
            is Expr.Pattern -> expr.defaults.flatMapTo(LinkedHashSet<Input>()) { inputsOf(it, effects, exclude, true) }
            is Expr.Chain -> {
                val collected = LinkedHashSet<Input>()
                collected.addAll(inputsOf(expr.base, effects, exclude, isWrite))
                for (suffix in expr.suffixes) {
                    when (suffix) {
                        is Expr.Suffix.Member -> {}
                        is Expr.Suffix.Index -> suffix.node?.let { collected.addAll(inputsOf(it, effects, exclude, isWrite)) }
                        is Expr.Suffix.Call -> suffix.args.forEach { collected.addAll(inputsOf(it.value, effects, exclude, isWrite)) }
                    }
                }
                collected
            }
            is Expr.Other -> expr.children.flatMapTo(LinkedHashSet<Input>()) { inputsOf(it, effects, exclude, isWrite) }
        }
        // Every level records its reads on the step, so nested reads appear even when an outer
        // level drops them.
        effects.inputs.addAll(inputs)
        return inputs
    }

    private fun inputForName(name: String, exclude: Set<String>): Set<Input> = when {
        // Excluded names are lambda parameters and locals, which are not outer reads.
        name in exclude -> emptySet()
        name in localNames -> setOf(Input.Local(name))
        // A known field is owned by ownerName; any other name is read as a field not tied to
        // it.
        name in fieldNames -> setOf(Input.FieldRead(Field(ownerName ?: "", name)))
        else -> setOf(Input.FieldRead(Field("", name)))
    }

    /** The dotted path of a name that is neither a local nor a field, such as a type's name. */
    private fun pathOf(node: SyntaxNode, exclude: Set<String>): List<String>? = when (val expr = analysis.buildExpr(node, source)) {
        is Expr.Name ->
            if (expr.name !in localNames && expr.name !in fieldNames && expr.name !in exclude) listOf(expr.name) else null
        is Expr.Member -> pathOf(expr.target, exclude)?.let { it + expr.name }
        else -> null
    }

    private fun memberInputs(member: Expr.Member, effects: StepEffects, exclude: Set<String>, isWrite: Boolean): Set<Input> {
        // For `Config.limit`, where `Config` is neither local, field nor excluded, the path is
        // [Config] and the read is Field("Config", "limit"); for `a.B.c` it is Field("B", "c").
        val path = pathOf(member.target, exclude)
        if (path != null) {
            // Only the last part of the path owns the field.
            return setOf(Input.FieldRead(Field(path.last(), member.name)))
        }
        return when (val target = analysis.buildExpr(member.target, source)) {
            Expr.This -> setOf(Input.FieldRead(Field(ownerName ?: "", member.name)))
            is Expr.Name -> inputForName(target.name, exclude)
            else -> inputsOf(member.target, effects, exclude, isWrite)
        }
    }

    private fun callInputs(node: SyntaxNode, call: Expr.Call, effects: StepEffects, exclude: Set<String>, isWrite: Boolean): Set<Input> {
        // Arguments are built first, so nested calls get lower indexes. Example: `f(g(x))` gives
        // `g` index 0 and `f` index 1.
        val arguments = call.args.map { inputsOf(it.value, effects, exclude, isWrite) }
        // A receiver that is a type path reads nothing; a call with no receiver reads the callee
        // only when it names a local.
        val callee = call.receiver?.let { receiver ->
            if (pathOf(receiver, exclude) != null) emptySet() else inputsOf(receiver, effects, exclude, isWrite)
        } ?: if (call.name in localNames && call.name !in exclude) setOf<Input>(Input.Local(call.name)) else emptySet()

        // A call's index is its position in callSites, which is how CallResult and the step's
        // indexes refer to it.
        val site = CallSite(callSites.size, call.name, node.startLine(), arguments, call.args.map { it.name }, callee)
        callSites.add(site)
        effects.indexes.add(site.index)
        return setOf(Input.CallResult(site.index))
    }

    /**
     * Records [value] being written into [node]. With [compound] set, the target keeps what it
     * held, which is read and returned.
     */
    private fun assignTo(node: SyntaxNode, value: Set<Input>, compound: Boolean, effects: StepEffects, exclude: Set<String>, isWrite: Boolean): Set<Input> =
        when (val expr = analysis.buildExpr(node, source)) {
            is Expr.Name -> assignNameInputs(expr.name, value, compound, effects, exclude)
            is Expr.Member -> {
                // A member whose target is a type path writes Field(last path part, member name).
                val path = pathOf(expr.target, exclude)
                if (path != null) {
                    val field = Field(path.last(), expr.name)
                    val previous = if (compound) setOf<Input>(Input.FieldRead(field)) else emptySet()
                    effects.inputs.addAll(previous)
                    effects.assignments.add(Assignment(Target.FieldWrite(field), value + previous, compound))
                    previous
                } else if (analysis.buildExpr(expr.target, source) == Expr.This) {
                    val field = Field(ownerName ?: "", expr.name)
                    val previous = if (compound) setOf<Input>(Input.FieldRead(field)) else emptySet()
                    effects.inputs.addAll(previous)
                    effects.assignments.add(Assignment(Target.FieldWrite(field), value + previous, compound))
                    previous
                } else {
                    writeThrough(expr.target, value, effects, exclude, isWrite)
                }
            }
            is Expr.Index -> {
                val index = expr.index?.let { inputsOf(it, effects, exclude, isWrite) } ?: emptySet()
                // The index read flows into the written object as well as being returned.
                writeThrough(expr.target, value + index, effects, exclude, isWrite) + index
            }
            is Expr.Pattern -> {
                val defaults = expr.defaults.flatMapTo(LinkedHashSet<Input>()) { inputsOf(it, effects, exclude, true) }
                val assigned = value + defaults
                val inputs = LinkedHashSet<Input>()
                // Every destructured name receives all the values and defaults, not only its own
                // part.
                expr.names.forEach { inputs.addAll(assignNameInputs(it, assigned, compound, effects, exclude)) }
                inputs
            }
            is Expr.Chain -> chainInputs(expr, value, effects, exclude, isWrite)
            else -> {
                // A target that cannot be written is only read.
                val inputs = inputsOf(node, effects, exclude, isWrite)
                effects.inputs.addAll(inputs)
                inputs
            }
        }

    private fun assignNameInputs(name: String, value: Set<Input>, compound: Boolean, effects: StepEffects, exclude: Set<String>): Set<Input> = when {
        name in exclude -> emptySet()
        name in localNames -> {
            val previous = if (compound) setOf<Input>(Input.Local(name)) else emptySet()
            effects.inputs.addAll(previous)
            effects.assignments.add(Assignment(Target.Local(name), value + previous, compound))
            previous
        }
        else -> {
            // Only names in fieldNames are owned by ownerName.
            val owner = if (name in fieldNames) ownerName ?: "" else ""
            val field = Field(owner, name)
            val previous = if (compound) setOf<Input>(Input.FieldRead(field)) else emptySet()
            effects.inputs.addAll(previous)
            effects.assignments.add(Assignment(Target.FieldWrite(field), value + previous, compound))
            previous
        }
    }

    /** A write into a chain: a chain that calls only reads; otherwise its base is written. */
    private fun chainInputs(chain: Expr.Chain, value: Set<Input>, effects: StepEffects, exclude: Set<String>, isWrite: Boolean): Set<Input> {
        val suffixInputs = LinkedHashSet<Input>()
        var called = false
        for (suffix in chain.suffixes) {
            when (suffix) {
                is Expr.Suffix.Member -> {}
                is Expr.Suffix.Index -> suffix.node?.let { suffixInputs.addAll(inputsOf(it, effects, exclude, isWrite)) }
                is Expr.Suffix.Call -> {
                    called = true
                    suffix.args.forEach { suffixInputs.addAll(inputsOf(it.value, effects, exclude, isWrite)) }
                }
            }
        }
        // A chain that makes any call is taken as a read only; nothing is recorded as written.
        if (called) {
            val base = inputsOf(chain.base, effects, exclude, isWrite)
            effects.inputs.addAll(base + suffixInputs)
            return base + suffixInputs
        }

        // Index reads along the chain flow into what is written.
        val assigned = value + suffixInputs
        val member = chain.suffixes.firstOrNull() as? Expr.Suffix.Member
        return when (val base = analysis.buildExpr(chain.base, source)) {
            Expr.This -> if (member != null) {
                val field = Field(ownerName ?: "", member.name)
                val previous = setOf<Input>(Input.FieldRead(field))
                effects.inputs.addAll(previous)
                effects.assignments.add(Assignment(Target.FieldWrite(field), assigned + previous, true))
                previous + suffixInputs
            } else {
                suffixInputs
            }
            is Expr.Name -> when {
                // Writes into lambda-local names are dropped.
                base.name in exclude -> suffixInputs
                base.name in localNames -> assignNameInputs(base.name, assigned, true, effects, exclude) + suffixInputs
                base.name in fieldNames -> assignNameInputs(base.name, assigned, true, effects, exclude) + suffixInputs
                // An unknown base followed by a member is taken as a type's field, such as
                // Field("Config", "limit").
                member != null -> {
                    val field = Field(base.name, member.name)
                    val previous = setOf<Input>(Input.FieldRead(field))
                    effects.inputs.addAll(previous)
                    effects.assignments.add(Assignment(Target.FieldWrite(field), assigned + previous, true))
                    previous + suffixInputs
                }
                else -> assignNameInputs(base.name, assigned, true, effects, exclude) + suffixInputs
            }
            else -> writeThrough(chain.base, assigned, effects, exclude, isWrite) + suffixInputs
        }
    }

    /** Writing into part of an object changes the object, which keeps what it held. */
    private fun writeThrough(node: SyntaxNode, value: Set<Input>, effects: StepEffects, exclude: Set<String>, isWrite: Boolean): Set<Input> {
        // Only index expressions along the path are read. Example: for `a[i].b[j]` these are `i`
        // and `j`.
        val indexes = indexInputs(node, effects, exclude, isWrite)
        val assigned = value + indexes
        return when (val target = targetOf(node, exclude)) {
            is Target.Local -> {
                // The whole local is rewritten, keeping its old value: `a.b = v` makes `a` depend
                // on `a` and `v`.
                val previous = setOf<Input>(Input.Local(target.name))
                effects.inputs.addAll(previous)
                effects.assignments.add(Assignment(target, assigned + previous, true))
                previous + indexes
            }
            is Target.FieldWrite -> {
                val previous = setOf<Input>(Input.FieldRead(target.field))
                effects.inputs.addAll(previous)
                effects.assignments.add(Assignment(target, assigned + previous, true))
                previous + indexes
            }
            else -> assignTo(node, assigned, true, effects, exclude, isWrite) + indexes
        }
    }

    /** What the index expressions along a member or index path read. */
    private fun indexInputs(node: SyntaxNode, effects: StepEffects, exclude: Set<String>, isWrite: Boolean): Set<Input> =
        when (val expr = analysis.buildExpr(node, source)) {
            is Expr.Member -> indexInputs(expr.target, effects, exclude, isWrite)
            is Expr.Index -> {
                // Index reads closer to the root come first.
                val target = indexInputs(expr.target, effects, exclude, isWrite)
                val index = expr.index?.let { inputsOf(it, effects, exclude, isWrite) } ?: emptySet()
                target + index
            }
            else -> emptySet()
        }

    /** The local or field that a write into [node] ends up changing, if any. */
    private fun targetOf(node: SyntaxNode, exclude: Set<String>): Target? = when (val expr = analysis.buildExpr(node, source)) {
        is Expr.Name -> when {
            expr.name in exclude -> null
            // Excluded names give no target, so writes into lambda-local objects are not recorded.
            expr.name in localNames -> Target.Local(expr.name)
            expr.name in fieldNames -> Target.FieldWrite(Field(ownerName ?: "", expr.name))
            else -> null
        }
        is Expr.Member -> {
            // A member of a local or of a non-`this` expression resolves to the root object being
            // written.
            val path = pathOf(expr.target, exclude)
            when {
                path != null -> Target.FieldWrite(Field(path.last(), expr.name))
                analysis.buildExpr(expr.target, source) is Expr.This -> Target.FieldWrite(Field(ownerName ?: "", expr.name))
                else -> targetOf(expr.target, exclude)
            }
        }
        is Expr.Index -> targetOf(expr.target, exclude)
        is Expr.Call -> expr.receiver?.let { targetOf(it, exclude) }
        else -> null
    }
}
