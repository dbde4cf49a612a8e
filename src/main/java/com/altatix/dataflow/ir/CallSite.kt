package com.altatix.dataflow.ir

/**
 * One call site. [args] hold the inputs of each argument by position. [receiver] holds the inputs
 * of the object the function is called on.
 */
data class CallSite(
    val index: Int,
    val name: String,
    val line: Int,
    val args: List<Set<Input>>,
    val argNames: List<String?>,
    val receiver: Set<Input>,
)
