package com.altatix.dataflow.analysis

import com.altatix.dataflow.ir.Field

/**
 * A slice in one direction ([backward] or not): its [steps], with the [params], [fields] and
 * outgoing [calls] it involves, and whether it [returns].
 */
data class Slice(
    val backward: Boolean,
    val steps: List<Int>,
    val params: List<String>,
    val returns: Boolean,
    val fields: List<Field>,
    val calls: List<String>,
)
