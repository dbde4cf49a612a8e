/*
 * Checks the model's path, line, name and direction, then asks SliceService for a back or forward
 * trace of that value. Missing or bad arguments, a missing folder and a null trace (no readable
 * function at that place) all become ToolInputException messages for the model. A trace that is
 * found is turned into text for the model, into line highlights, and into a hint that depends on
 * whether the trace got past one step.
 */
package app.flow

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Follows a value along the data flow: back to where it came from, or forward to
 * where it goes. The engine computes this from the code.
 */
class TraceValueTool(private val sliceService: SliceService) : Tool {

    override val name = "trace_value"
    override val title = "Tracing a value"

    override val description =
        "Where a value comes from or where it goes, followed through the code by " +
            "data flow (computed, not guessed): back from a line to where it was set " +
            "(assignments, the callers that pass a parameter, the return statements of " +
            "the function that made it, where a field is written and declared), or " +
            "forward to where it goes (locals made from it, calls it is passed to and " +
            "into them, the callers that get it back, fields it is written to and their " +
            "readers). Use it for \"where was this set\", \"where does this come from\", " +
            "\"what uses this\". Kotlin, TypeScript and JavaScript files. Steps marked " +
            "possible go through a field (merged across instances)."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file, as list_files gives it.")
        .addIntegerProperty("line", "The one-based line the value is on.")
        .addStringProperty(
            "name",
            "The variable, parameter or field (the bare name, no receiver)."
        )
        .addStringProperty(
            "direction",
            "\"back\" (where it comes from; the default) or \"forward\" (where it goes)."
        )
        .required("path", "line", "name")
        .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolResult {
        // Backslashes become slashes and leading "./" and "/" are stripped, so "/./src/a.kt" gives
        // "src/a.kt"; a path of only slashes strips to empty and is rejected here.
        val path = TraceFormatter.getString(args, "path")?.let(TraceFormatter::normalizePath)
            ?.ifBlank { null }
            ?: throw ToolInputException("Give `path`.")

        // An integer or a numeric string such as " 12 " is accepted; zero, negatives and
        // non-numbers are rejected.
        val line = TraceFormatter.getInt(args, "line")?.takeIf { it >= 1 }
            ?: throw ToolInputException("Give `line`, a one-based line number (1 or greater).")

        // A name given as "this.item" is traced as "item".
        val name = TraceFormatter.normalizeName(TraceFormatter.getString(args, "name"))
            ?: throw ToolInputException("Give `name`.")

        // A missing direction, or an unknown word such as "up", counts as back.
        val backward = TraceFormatter.isBackward(TraceFormatter.getString(args, "direction"))
        // Only NoFolderException is caught here; a null trace falls through to the elvis below.
        val trace = try {
            sliceService.trace(path, line, name, backward)
        } catch (e: NoFolderException) {
            throw ToolInputException(e.message, "open a folder first.")
        } ?: throw ToolInputException(
            "No function data flow reads is at $path:$line (it reads Kotlin, " +
                "TypeScript and JavaScript functions).",
            "read the code with read_code instead."
        )

        // With at most one step and nothing skipped, the model is told to say nothing more was
        // found, not to cite steps.
        val hint = if (trace.steps.size <= 1 && trace.skipped.isEmpty()) {
            if (backward) "the trace found nowhere else it comes from; say so."
            else "the trace found nowhere else it goes; say so."
        } else {
            "cite the steps by file:line; call show_value_path to draw this path for the user."
        }
        // The title's count includes every step, and navigate holds one highlight per distinct
        // file, line and function.
        return ToolResult(
            model = TraceFormatter.format(trace),
            title = "`$name`: ${trace.steps.size} places",
            navigate = TraceFormatter.toCodeLocations(trace),
            steps = hint
        )
    }
}
