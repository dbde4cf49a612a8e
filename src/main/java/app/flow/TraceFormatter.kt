package app.flow

import com.altatix.client.response.CodeLocation
import com.altatix.dataflow.trace.TraceKind
import com.altatix.dataflow.trace.ValueTrace
import tools.jackson.databind.JsonNode
import java.util.Locale

/** Renders a flow result for the model, and turns a flow result into highlights. */
internal object TraceFormatter {

    /** One line per step, indented by how far it is from the value the trace started at. */
    fun format(trace: ValueTrace): String {
        val sb = StringBuilder()
        sb.append(
            if (trace.backward) "Where `${trace.name}` comes from (${trace.steps.size} places):"
            else "Where `${trace.name}` goes (${trace.steps.size} places):"
        ).append('\n')

        // The depth a step is drawn at is its parent's depth plus one, counting from zero.
        val depth = IntArray(trace.steps.size)
        for (s in trace.steps) {
            // Parents must come before their children in `steps`, and `index` must equal the
            // step's position, so `depth[it]` is already set when read. Steps 0, 1 from 0 and 2
            // from 1 get depths 0, 1 and 2, so step 3 is indented four spaces.
            depth[s.index] = s.from?.let { depth[it] + 1 } ?: 0
            sb.append("  ".repeat(depth[s.index]))
            // Numbers are shown one-based, and so is the `[from N]` reference, so the two always
            // agree.
            sb.append("${s.index + 1}. ${kindLabel(s.kind)} ${s.file}:${s.line}")
            if (s.function.isNotEmpty()) sb.append(" in ${s.function}")
            sb.append(": `${s.code}`. ${s.note}")
            if (s.possible) sb.append(" (possible)")
            s.from?.let { sb.append(" [from ${it + 1}]") }
            sb.append('\n')
        }
        for (skipped in trace.skipped) sb.append("Not followed: $skipped").append('\n')
        // This drops the trailing newline after the last line.
        return sb.toString().trimEnd()
    }

    /** The lines a trace reached in it: one highlight for each line of code it touched. */
    fun toCodeLocations(trace: ValueTrace): List<CodeLocation> = trace.steps
        .map { s ->
            CodeLocation(s.file, s.line, s.line, s.function.takeIf { it.isNotEmpty() })
        }
        .distinct()

    /**
     * The `when` has no else branch, so adding a `TraceKind` value will not compile until it gets
     * a label here.
     */
    fun kindLabel(kind: TraceKind): String = when (kind) {
        TraceKind.START -> "start"
        TraceKind.ASSIGNED -> "set"
        TraceKind.PARAMETER -> "parameter"
        TraceKind.PASSED -> "passed"
        TraceKind.RETURNED -> "returned"
        TraceKind.OUTSIDE -> "outside"
        TraceKind.FIELD_WRITE -> "field write"
        TraceKind.FIELD_READ -> "field read"
        TraceKind.DECLARED -> "declared"
        TraceKind.USED -> "used"
    }

    /** Any direction the model named that is not a forward word follows the value back. */
    fun isBackward(direction: String?): Boolean {
        // A missing or blank direction reaches here as null and so counts as backward.
        val word = direction?.trim()?.lowercase(Locale.ROOT)
        return word !in setOf("forward", "forwards", "out", "down")
    }

    /**
     * Non-string values and blank strings both come back as null.
     */
    fun getString(node: JsonNode, field: String): String? =
        node.get(field)?.takeIf { it.isString }?.asString()?.trim()?.ifBlank { null }

    fun getInt(node: JsonNode, field: String): Int? {
        val n = node.get(field) ?: return null
        return when {
            n.isIntegralNumber -> n.asInt()
            // Numbers written as strings, such as "12", are accepted. Fractions give null.
            n.isString -> n.asString().trim().toIntOrNull()
            else -> null
        }
    }

    /** Forward slashes, with every leading `./` and `/` stripped. */
    fun normalizePath(path: String): String {
        // Leading "./" and "/" are stripped in any mix, so "/./a.kt" gives "a.kt".
        var s = path.replace('\\', '/').trim()
        while (s.startsWith("./") || s.startsWith("/")) s = s.removePrefix("./").removePrefix("/")
        return s
    }

    /** Models write `this.item`; the trace works on the variable itself. */
    fun normalizeName(name: String?): String? =
        name?.trim()?.removePrefix("this.")?.trim()?.ifBlank { null }
}
