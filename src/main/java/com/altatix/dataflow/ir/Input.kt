package com.altatix.dataflow.ir

/** A value feeding a [Step]: a local variable, a field read, or the result of a call site (an index into [FunctionIr.sites]). */
sealed interface Input {
    /**
     * Data classes compare by content, which the seen-set in mentions relies on.
     */
    data class Local(val name: String) : Input
    data class FieldRead(val field: Field) : Input
    data class CallResult(val site: Int) : Input
}
