package com.altatix.dataflow.trace

/** A callsite that invokes a function receiving the traced value — where to recurse "up". */
data class CallerSite(
    /** Stable caller id. */
    val callerId: String,
    /** 1-based line of the call in the caller file. */
    val line: Int,
    /** The callee text actually called at this site (last segment), e.g. `write`. */
    val callName: String? = null,
)
