package com.altatix.dataflow.trace

/**
 * One step of an end-to-end value trace, with the exact source text to print.
 *
 * @param index       position in the path.
 * @param from        index of the parent step this step was derived from, or null for the root.
 * @param possible    true when this hop is a coarse graph edge, not an exact linked callable-reference relation.
 */
data class TraceStep(
    val index: Int,
    val from: Int?,
    val kind: TraceKind,
    /** Relative file path. */
    val file: String,
    /** 1-based line of origin. */
    val line: Int,
    /** Function id. */
    val function: String,
    /** Verbatim code line in the target function. */
    val code: String,
    /** Free-form origin note, e.g. `input #0`, `field order`, `top of chain`. */
    val note: String,
    val possible: Boolean,
)
