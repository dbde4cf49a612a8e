/*
 * Traces a value in one file again and hands the result to the chat panel as a clickable card of
 * steps. The arguments are checked in the order path, line and name, so the first one missing is
 * the one reported. SliceService does the trace. A ServiceException becomes a ToolInputException
 * that keeps its message and adds the open-a-folder hint, and a null trace becomes the no-function
 * error. One ToolResult then carries formatted text for the model, a code location for each step
 * to navigate to, a `value_path` widget payload and a hint chosen by how much the trace found.
 */
package app.flow

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Draws a value's path for the chat panel: where it comes from (back) or where it goes
 * (forward), shown as a card of steps you can click to land on each line.
 *
 * Run `trace_value` first, to read the trace, then this, to draw it.
 */
class ShowValuePathTool(private val sliceService: SliceService) : Tool {

    override val name = "show_value_path"

    override val title = "Drawing a value's path"

    override val description =
        "Draw for the user where a value comes from (back) or where it goes (forward), as a " +
            "card of steps they click to open each line. Takes the same arguments as trace_value " +
            "and traces it again, so call it after trace_value with the same path, line, name " +
            "and direction."

    /**
     * Only direction is optional. The value read for it goes through TraceFormatter.isBackward,
     * and the schema text names "back" as the default.
     */
    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("path", "The file, as list_files gives it.")
            .addIntegerProperty("line", "The one-based line the value is on.")
            .addStringProperty("name", "The variable, parameter or field.")
            .addStringProperty("direction", "\"back\" (the default) or \"forward\".")
            .required("path", "line", "name")
            .build()

    /**
     * Traces the value again and sends the result on as a `value_path` card.
     */
    override suspend fun execute(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // Check the arguments before tracing.
        val path =
            TraceFormatter.getString(args, "path")?.let(TraceFormatter::normalizePath)?.takeIf { it.isNotBlank() }
                ?: throw ToolInputException("path is required.", "give the file.")
        // A missing or unreadable line gives a null from getInt, and that null is rejected here.
        val line =
            TraceFormatter.getInt(args, "line")
                ?: throw ToolInputException("line is required.", "give a one-based line number (1 or greater).")
        // Zero or negative lines get the same message as a missing one, so the model is told the
        // same thing in both cases.
        if (line < 1) throw ToolInputException("line is required.", "give a one-based line number (1 or greater).")
        // What counts as no name is decided by normalizeName; a null from it is treated as
        // missing.
        val name =
            TraceFormatter.normalizeName(TraceFormatter.getString(args, "name"))
                ?: throw ToolInputException("name is required.", "give the variable's name.")
        // When direction is absent, null is passed on and isBackward decides.
        val backward = TraceFormatter.isBackward(TraceFormatter.getString(args, "direction"))

        // The elvis after the try/catch applies to the value of the whole expression. A null trace
        // therefore gives the no-function error, while a ServiceException gives its own message
        // instead.
        val trace =
            try {
                sliceService.trace(path, line, name, backward)
            } catch (e: ServiceException) {
                throw ToolInputException(e.message, "open a folder first.")
            }
                ?: throw ToolInputException(
                    "No function data flow reads is at $path:$line.",
                    "data flow reads Kotlin, TypeScript and JavaScript functions; explain from read_code instead.",
                )

        // The same title labels the widget, and with the step count it also labels the result,
        // e.g. "Where total comes from · 4 steps".
        val title =
            if (backward) {
                "Where $name comes from"
            } else {
                "Where $name goes"
            }
        // With one step and nothing skipped the trace found nothing further; the hint says so.
        val hint =
            if (trace.steps.size <= 1 && trace.skipped.isEmpty()) {
                // This branch covers zero or one step with nothing skipped, so the model is told
                // to report that nothing further was found rather than retell an empty path.
                if (backward) {
                    "the trace found nowhere else it comes from; say so."
                } else {
                    "the trace found nowhere else it goes; say so."
                }
            } else {
                "the path is on screen; do not retell every step. Say in a sentence or two " +
                    "where the value really comes from (or goes), citing the key lines."
            }

        // The model's text opens with "The user now sees this path" so it knows the card is
        // already shown. The widget payload repeats each step field by field, with kind turned
        // into a label by kindLabel.
        return ToolResult(
            model = "The user now sees this path:\n${TraceFormatter.format(trace)}",
            title = "$title · ${trace.steps.size} steps",
            navigate = TraceFormatter.toCodeLocations(trace),
            call =
                WidgetResponse(
                    CallIds.idOf(context),
                    "value_path",
                    title,
                    mapOf(
                        "name" to name,
                        "backward" to backward,
                        "steps" to
                            trace.steps.map { step ->
                                mapOf(
                                    "index" to step.index,
                                    "from" to step.from,
                                    "kind" to TraceFormatter.kindLabel(step.kind),
                                    "file" to step.file,
                                    "line" to step.line,
                                    "function" to step.function,
                                    "code" to step.code,
                                    "note" to step.note,
                                    "possible" to step.possible,
                                )
                            },
                        "skipped" to trace.skipped,
                    ),
                ),
            steps = hint,
        )
    }
}
