/*
 * Classifies each program step as function entry, exit, statement, or control-flow construct.
 */
package com.altatix.dataflow.ir

enum class StepKind {
    ENTRY,
    EXIT,
    STATEMENT,
    DECISION,
    LOOP,
    RETURN,
    THROW,
    JUMP,
}
