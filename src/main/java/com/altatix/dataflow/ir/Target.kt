package com.altatix.dataflow.ir

/** What an assignment binds. */
sealed interface Target {
    /** A local variable / parameter by name. */
    data class Local(val name: String) : Target

    /** Writing a field (an escape point out of the local frame). */
    data class FieldWrite(val field: Field) : Target

    /** The function return value. */
    data object Return : Target
}
