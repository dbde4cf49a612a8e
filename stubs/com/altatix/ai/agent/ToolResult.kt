// Stand-in for the maker's agent module, which no registry serves: what a tool gives the agent.
// Only the members the project calls.
package com.altatix.ai.agent

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WidgetResponse

/**
 * A tool's reply: [model] is the text for the model, [title] heads the reply, [navigate] are the
 * places to open, [steps] is the hint for the next step and [call] the card, where there is one.
 */
data class ToolResult(
    val model: String,
    val title: String,
    val navigate: List<CodeLocation> = emptyList(),
    val steps: String? = null,
    val call: WidgetResponse? = null,
)
