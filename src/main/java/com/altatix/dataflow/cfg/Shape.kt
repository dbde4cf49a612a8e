package com.altatix.dataflow.cfg

import app.flow.SyntaxNode

/**
 * The normalized shape of a single statement/expression, independent of the
 * source language.
 */
sealed interface Shape {
    /** Block of statements. */
    data class Block(val statements: List<SyntaxNode>) : Shape

    /** Conditional: a condition and the two branches. */
    data class If(val condition: SyntaxNode?, val then: SyntaxNode?, val otherwise: SyntaxNode?) : Shape

    /** Multi-way branch over a subject; cases carry their raw test nodes and body. */
    data class Switch(
        val subject: SyntaxNode?,
        val cases: List<Case>,
        val fallsThrough: Boolean,
        val subjectVar: String? = null,
    ) : Shape

    /** One multi-way branch case: its test nodes, its body and whether it is the default case. */
    data class Case(val tests: List<SyntaxNode>, val body: List<SyntaxNode>, val isDefault: Boolean)

    /** A loop: init, condition, loop variables over an iterable, body and update steps. */
    data class Loop(
        val init: List<SyntaxNode>,
        val condition: SyntaxNode?,
        val variables: List<String>,
        val iterable: SyntaxNode?,
        val body: SyntaxNode?,
        val update: List<SyntaxNode>,
        val bodyFirst: Boolean,
    ) : Shape

    /** Exception scope: body plus catch alternatives and finally. */
    data class Try(val body: SyntaxNode?, val catches: List<Catch>, val `finally`: SyntaxNode?) : Shape

    /**
     * One catch alternative of a Try: the name the caught exception is bound to, or null when the
     * clause binds none, and the handler body. Catch does not implement Shape, so it only appears
     * inside Try.catches and is never a statement of its own.
     */
    data class Catch(val name: String?, val body: SyntaxNode?)

    /** Normal exit with an optional value. */
    data class Return(val value: SyntaxNode?) : Shape

    /** Abrupt exit via an exception. */
    data class Throw(val value: SyntaxNode?) : Shape

    /** Local jump: break or continue, optionally to a label. */
    data class Jump(val isBreak: Boolean, val label: String?) : Shape

    /** A label attached to a statement: `label: stmt`. */
    data class Labeled(val label: String, val statement: SyntaxNode?) : Shape

    /** A label on its own with no statement. */
    data class LabelOnly(val label: String) : Shape

    /** Declaration: names with a value and any extra values. */
    data class Declare(val names: List<String>, val value: SyntaxNode?, val extraValues: List<SyntaxNode> = emptyList()) : Shape

    /** Plain expression. */
    data class Expression(val node: SyntaxNode) : Shape

    /** Empty shape. */
    data object Nothing : Shape
}
