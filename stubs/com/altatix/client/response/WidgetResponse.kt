// Stand-in for the maker's client-response module, which no registry serves: a card the chat panel
// draws, of [type], with its [data]. Only the members the project calls.
package com.altatix.client.response

data class WidgetResponse(val id: String, val type: String, val title: String, val data: Map<String, Any?>)
