package com.altatix.dataflow.trace

import com.altatix.dataflow.analysis.Slice

/** The computed causal slice and projected code lines for one traced function, with its file. */
data class FunctionSlice(
    /** Stable id of the traced function. */
    val function: String,
    /** Relative path of the file that contains [function]. */
    val file: String,
    /** Projected code lines for this function. */
    val lines: List<SliceLine>,
    /** Underlying function-level slice. */
    val slice: Slice,
)
