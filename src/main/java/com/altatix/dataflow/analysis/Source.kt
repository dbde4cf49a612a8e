package com.altatix.dataflow.analysis

import com.altatix.dataflow.ir.Field

/**
 * Where data can originate inside a procedure: one of its parameters, by index, or a field value.
 */
sealed interface Source {
    /**
     * Identified by position rather than name, rendering as e.g. "param 0".
     */
    data class Param(val index: Int) : Source {
        override fun toString() = "param $index"
    }
    data class FieldValue(val field: Field) : Source {
        override fun toString() = "field $field"
    }
}
