/*
 * Cuts one function down to the lines tied to a value at a line, backward or forward, and reports
 * the result as text. Backward slices may go without a name and slice on what the line reads, but
 * forward slices must name the variable. SliceService does the slicing, and its errors are turned
 * into tool errors the same way as in the trace tools. The slice's parameters, fields, calls and
 * returns flag mark where the value crosses the function's edge. If any of them is set, the hint
 * points to trace_value; otherwise it says the slice stays inside.
 */
package app.flow

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Cuts a function down to the lines that can affect a value, or that it can affect.
 * Kotlin, TypeScript and JavaScript files only.
 */
class SliceFunctionTool(private val sliceService: SliceService) : Tool {

    override val name = "slice"

    override val title = "Slicing a function"

    override val description =
        "The lines of one function that matter to a value: back from a line, every line that may " +
            "affect it (the assignments it stands on and the conditions that decide them); " +
            "forward, every line it may affect. Leaves out the rest of the function, so a long " +
            "function reads short. Says which parameters, fields and calls the slice leaves " +
            "through; follow those with trace_value. Kotlin, TypeScript and JavaScript files."

    /**
     * `name` is optional, so only `path` and `line` are required.
     */
    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("path", "The file, as list_files gives it.")
            .addIntegerProperty("line", "The one-based line.")
            .addStringProperty(
                "name",
                "The variable to slice on. Leave it out to slice on everything the line reads (backward only).",
            )
            .addStringProperty("direction", "\"back\" (the default) or \"forward\".")
            .required("path", "line")
            .build()

    /**
     * Checks run in the order path, line, then the pairing of name and direction, all before any
     * slicing.
     */
    override suspend fun execute(args: JsonNode, context: ToolContext): ToolResult {
        val path =
            TraceFormatter.getString(args, "path")?.let(TraceFormatter::normalizePath)?.takeIf { it.isNotBlank() }
                ?: throw ToolInputException("Give `path`.")
        val line =
            TraceFormatter.getInt(args, "line")
                ?: throw ToolInputException("Give `line`, a one-based line number (1 or greater).")
        // Lines below 1 get the same message as a missing line.
        if (line < 1) throw ToolInputException("Give `line`, a one-based line number (1 or greater).")
        // A null name here is allowed and means slice on the whole line.
        val valueName = TraceFormatter.normalizeName(TraceFormatter.getString(args, "name"))
        val backward = TraceFormatter.isBackward(TraceFormatter.getString(args, "direction"))
        // A forward slice with no name is refused before the service is called.
        if (!backward && valueName == null) {
            throw ToolInputException("A forward slice needs `name`, the variable to follow.")
        }

        // As in the trace tools, only a null result gives the no-function error; a
        // ServiceException keeps its message and adds the folder hint.
        val sliced =
            try {
                sliceService.sliceFunction(path, line, valueName, backward)
            } catch (e: ServiceException) {
                throw ToolInputException(e.message, "open a folder first.")
            }
                ?: throw ToolInputException(
                    "No function data flow reads is at $path:$line (it reads Kotlin, " +
                        "TypeScript and JavaScript functions).",
                    "read the code with read_code instead.",
                )

        // The boundary facts come from sliced.slice, while the listed lines and the file come from
        // sliced itself.
        val result = sliced.slice
        val text =
            buildString {
                val direction = if (backward) "Backward" else "Forward"
                val target = valueName?.let { "`$it`" } ?: "line $line"
                // E.g. "Backward slice of load (src/a.kt) on `count`: 3 lines."
                appendLine("$direction slice of ${sliced.function} (${sliced.file}) on $target: ${sliced.lines.size} lines.")
                // Each sliced line is written as "number: code", one per row, in the order
                // sliced.lines holds them.
                for (sliceLine in sliced.lines) appendLine("${sliceLine.line}: ${sliceLine.code}")
                if (result.params.isNotEmpty()) {
                    appendLine("Comes in through parameters: ${result.params.joinToString()}.")
                }
                if (result.returns) appendLine("Reaches the return value.")
                if (result.fields.isNotEmpty()) appendLine("Fields: ${result.fields.joinToString()}.")
                if (result.calls.isNotEmpty()) {
                    // Calls are shown with an ellipsis for their arguments, e.g. "Through calls:
                    // fetch(…), parse(…)."
                    appendLine("Through calls: ${result.calls.joinToString { "$it(…)" }}.")
                }
            }.trimEnd()

        // Point the follow-up at where the slice leaves the function.
        val leavesFunction =
            result.params.isNotEmpty() || result.fields.isNotEmpty() ||
                result.calls.isNotEmpty() || result.returns
        // The hint follows leavesFunction, so a slice that reaches a parameter, field, call or the
        // return value gets a pointer to trace_value.
        return ToolResult(
            model = text,
            title = "${sliced.function}: ${sliced.lines.size} lines",
            navigate =
                sliced.lines.map {
                    // Each location starts and ends on the same line and is labelled with the
                    // function's name.
                    CodeLocation(sliced.file, it.line, it.line, sliced.function)
                },
            steps =
                if (leavesFunction) {
                    "to follow it out of the function, call trace_value on a parameter, field or call named above."
                } else {
                    "the slice stays inside ${sliced.function}."
                },
        )
    }
}
