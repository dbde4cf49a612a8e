package com.altatix.dataflow.ir

/**
 * A single program step. Control-flow-only blocks (a condition board, the
 * function ENTRY / EXIT, a `return`/`throw` board) bind nothing — they span a
 * line range via [line]..[endLine] and execute silently. A [StepKind.STATEMENT]
 * binds what it assigns; [StepKind.DECISION] and [StepKind.LOOP] bind nothing
 * (their reads are control dependencies, not data flow).
 *
 * @param id        source order within the function.
 * @param kind      ENTRY / EXIT or a control-flow kind.
 * @param line      1-based start line.
 * @param endLine   1-based end line (multi-line constructs); == line otherwise.
 * @param code      verbatim source text of the whole step.
 * @param assignments what this step binds (write targets + their data reads). Empty for control-flow boards.
 * @param reads     reads used to *decide* flow (a condition, return/throw operand): control deps.
 * @param sites     node ids of the callable-reference sites used by assignment RHS
 *                  and/or control-flow reads (an unbound step can also be a higher-order boundary).
 */
data class Step(
    val id: Int,
    val kind: StepKind,
    val line: Int,
    val endLine: Int,
    val code: String,
    val assignments: List<Assignment>,
    val reads: Set<Input>,
    val sites: List<Int>,
)
