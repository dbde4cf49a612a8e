package com.altatix.dataflow.analysis

/**
 * A callee seen from a caller: its parameter names in order, its [Summary] and, optionally, its owner.
 */
data class Callee(val params: List<String>, val summary: Summary, val owner: String? = null) {
    /**
     * The parameter index an argument binds to. A named argument maps to the parameter of that
     * name, or null if there is none. A positional argument uses its position, clamped to the last
     * parameter so extra trailing arguments fold into it.
     */
    fun paramFor(position: Int, name: String?): Int? = when {
        name != null -> params.indexOf(name).takeIf { it >= 0 }
        // Without this check, a positional argument to a parameterless callee would clamp to
        // lastIndex, -1, giving an invalid index.
        params.isEmpty() -> null
        else -> position.coerceAtMost(params.lastIndex)
    }
}
