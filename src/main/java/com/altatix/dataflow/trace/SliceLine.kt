package com.altatix.dataflow.trace

/** A projected code line with its original 1-based source line number. */
data class SliceLine(val line: Int, val code: String)
