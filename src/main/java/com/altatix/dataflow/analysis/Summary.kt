package com.altatix.dataflow.analysis

/**
 * A procedure's summary: for each target it writes, the sources that flow into it.
 */
data class Summary(val flows: Map<SummaryTarget, Set<Source>>) {
    /**
     * Targets with no recorded flows read as empty, never null.
     */
    fun into(target: SummaryTarget): Set<Source> = flows[target] ?: emptySet()
    companion object { val EMPTY = Summary(emptyMap()) }
}
