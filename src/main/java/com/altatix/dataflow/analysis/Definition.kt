package com.altatix.dataflow.analysis

/**
 * A definition of [name] at [step], numbered by [index].
 */
data class Definition(val index: Int, val step: Int, val name: String)
