package com.altatix.dataflow.trace

/** The whole trace: the traced symbol, its steps, and what was skipped. */
data class ValueTrace(
    /** The traced symbol name (a variable, parameter, field, or entry-point name). */
    val name: String,
    val backward: Boolean,
    val steps: List<TraceStep>,
    val skipped: List<String>,
)
