package com.altatix.dataflow.analysis

import com.altatix.dataflow.ir.Field

/**
 * Where a summary writes: the procedure's return value, a field ([FieldWritten]), or a named [Sink].
 */
sealed interface SummaryTarget {
    data object Return : SummaryTarget {
        override fun toString() = "return"
    }
    data class FieldWritten(val field: Field) : SummaryTarget {
        override fun toString() = "field $field"
    }
    /**
     * Sinks with equal names are equal, so their flows share one key in a summary.
     */
    data class Sink(val name: String) : SummaryTarget {
        override fun toString() = "sink $name"
    }
}
