package com.altatix.dataflow.ir

/** A field of a class, for example `Request.topic`. [owner] may be empty. */
data class Field(val owner: String, val name: String) {
    /**
     * An empty owner prints the bare name, so no leading dot.
     */
    override fun toString(): String = if (owner.isEmpty()) name else "$owner.$name"
}
