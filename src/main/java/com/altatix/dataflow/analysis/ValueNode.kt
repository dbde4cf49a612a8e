package com.altatix.dataflow.analysis

import com.altatix.dataflow.ir.Field

/**
 * Node of the value-flow graph. Each node stands for a location a value can live at: a
 * definition, a call's argument or result, an object's field, or a call's receiver.
 */
sealed interface ValueNode {
    /** The value produced by definition number [index]. */
    data class Def(val index: Int) : ValueNode

    /** The value returned by the method. */
    data object Returned : ValueNode

    /** The value produced by the call numbered [site]. */
    data class Result(val site: Int) : ValueNode

    /** The argument at [position] of the call numbered [site]. */
    data class Arg(val site: Int, val position: Int) : ValueNode

    /** The receiver object of the call numbered [site]. */
    data class Receiver(val site: Int) : ValueNode

    /** A field, as it is on entry. */
    data class FieldIn(val field: Field) : ValueNode

    /** A field, as it is at the exit. */
    data class FieldOut(val field: Field) : ValueNode

    /** The value that the sink [name] is called with. */
    data class SinkIn(val name: String) : ValueNode
}
