package com.altatix.dataflow.ir

/**
 * One assignment: the target takes its value from the inputs. [weak] means the target may or may
 * not take them.
 */
data class Assignment(
    val target: Target,
    val inputs: Set<Input>,
    val weak: Boolean = false,
) {
    /**
     * A write that does not certainly happen: a [weak] one, or a field write.
     */
    val possible: Boolean get() = weak || target is Target.FieldWrite
}
