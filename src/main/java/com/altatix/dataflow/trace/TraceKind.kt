package com.altatix.dataflow.trace

/** What happened at a step of the trace. */
enum class TraceKind {
    /** The traced value was narrowed to this caller variable. */
    START,

    /** Forward: value propagated into this variable assignment. */
    ASSIGNED,

    /** Forward: value entered a callee at this parameter. */
    PARAMETER,

    /** Backward: value passed into a callee at this argument. */
    PASSED,

    /** Forward: value returned from this point. */
    RETURNED,

    /** Backward: value came from outside the scope. */
    OUTSIDE,

    /** Forward: value propagated via the owning type's mutable field. */
    FIELD_WRITE,

    /** Backward: value used a field write from another function. */
    FIELD_READ,

    /** Possible-path forward trace marker for caller declaration flowing to callee parameter. */
    DECLARED,

    /** Possible-path backward trace marker for callee parameter consumed by callee caller argument. */
    USED,
}
