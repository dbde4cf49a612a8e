/*
 * Defines what each agent tool implements, the per-call context passed to execute, and the
 * exception a tool throws for input it cannot answer. Main prints that exception's message and
 * hint and exits with status 1, while callers read the call id through CallIds.idOf.
 */
package app.flow

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the agent calls by [name] with JSON arguments that follow [schema]. */
interface Tool {
    val name: String
    val title: String
    val description: String
    val schema: JsonObjectSchema

    suspend fun execute(args: JsonNode, context: ToolContext): ToolResult
}

/** What the agent knows of one call: its id. */
class ToolContext(val callId: String)

/** The ids of the agent's calls. */
object CallIds {
    fun idOf(context: ToolContext): String = context.callId
}

/** A call the tool can't answer: [message] says why, [hint] what to do next. */
class ToolInputException(message: String?, val hint: String? = null) : Exception(message)
