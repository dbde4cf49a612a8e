// Stand-in for the maker's client-response module, which no registry serves: a place in the open
// folder that the chat panel can open. Only the members the project calls.
package com.altatix.client.response

data class CodeLocation(val file: String, val startLine: Int, val endLine: Int, val function: String?)
