package com.altatix.dataflow.cfg

import app.flow.SyntaxNode

/**
 * Language-neutral normalised expression form for the CFG dataflow analysis.
 *
 * Subnode payloads are typed as [SyntaxNode].
 *
 * Fallback shape is a typed concept, not string sentinels: unresolved/unsupported forms surface
 * as [Expr.Constant] or [Expr.Other].
 *
 * Chains (member/index/call postfix sequences) are represented as a flat [Expr.Chain] (a `base`
 * expression plus an ordered list of [Expr.Suffix]es) rather than nested `Member` / `Index` / `Call`
 * constructors.
 */
sealed interface Expr {

    /** Bare identifier *reference* (a read). */
    data class Name(val name: String) : Expr

    /** The `this` reference. */
    data object This : Expr

    /** `target.name` member projection. */
    data class Member(val target: SyntaxNode, val name: String) : Expr

    /** `a[i]` index projection. */
    data class Index(val target: SyntaxNode, val index: SyntaxNode?) : Expr

    /** `name(args)` / `recv.name(args)`. */
    data class Call(val name: String, val receiver: SyntaxNode?, val args: List<Arg>) : Expr

    /** A single call argument. */
    data class Arg(val name: String?, val value: SyntaxNode)

    /** `target = value` (or `op=` when [compound]). [value] may be `null`. */
    data class Assign(val target: SyntaxNode, val value: SyntaxNode?, val compound: Boolean) : Expr

    /** Prefix/postfix `++`/`--` targeting [target]. */
    data class Update(val target: SyntaxNode) : Expr

    /**
     * Anonymous callable. [params] are the declared parameter names; [body] is the lambda body, or
     * `null` when there is none.
     */
    data class Lambda(val params: List<String>, val body: SyntaxNode?) : Expr

    /** Conditional value with its [conditions] and result [arms]. */
    data class Choice(val conditions: List<SyntaxNode>, val arms: List<SyntaxNode>) : Expr

    /** Short-circuit `left && right` / `left || right`. */
    data class ShortCircuit(val left: SyntaxNode, val right: SyntaxNode) : Expr

    /** `return` / `return value`. */
    data class Return(val value: SyntaxNode?) : Expr

    /** A declared pattern. [names] are the bound names in declaration order; [defaults] are the matching default-value initializers. */
    data class Pattern(val names: List<String>, val defaults: List<SyntaxNode>) : Expr

    /**
     * Flat chain rooted in [base] followed by [suffixes] in source order.
     */
    data class Chain(val base: SyntaxNode, val suffixes: List<Suffix>) : Expr

    /**
     * One postfix step of a [Chain], holding no target of its own: each step applies to the value
     * produced by [Chain.base] and the steps before it, so list order matters. For example,
     * `a.b[i](x)` becomes base `a` with steps Member("b"), Index(i), Call(x). Suffix does not
     * extend [Expr], so a step can never stand alone as an expression, and its nested Member,
     * Index and Call are separate types from Expr.Member, Expr.Index and Expr.Call. Because the
     * interface is sealed, adding a step kind breaks every exhaustive `when` over Suffix.
     */
    sealed interface Suffix {
        /** `.name`. */
        data class Member(val name: String) : Suffix

        /** `[i]`; [node] may be `null`. */
        data class Index(val node: SyntaxNode?) : Suffix

        /** `(args)`; [args] may be empty for a zero-arg call. */
        data class Call(val args: List<Arg>) : Suffix
    }

    /** A literal constant; carries no dataflow data. */
    data object Constant : Expr

    /** An unsupported/unknown shape. [children] are its sub-expressions. */
    data class Other(val children: List<SyntaxNode>) : Expr
}
