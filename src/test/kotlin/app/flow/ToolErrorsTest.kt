package app.flow

import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ToolErrorsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * These are the tools the shared rules apply to; slice is left out of the check that only the
     * traces need `name`.
     */
    private val all = listOf("trace_value", "show_value_path", "slice")

    @BeforeTest
    fun setUp() {
        // Lines after writing: 1 `val top = 1`, 2 blank, 3 `fun f(a: Int)`, 4 `return a`, 5 the
        // closing brace.
        Files.writeString(dir.resolve("A.kt"), "val top = 1\n\nfun f(a: Int): Int {\n    return a\n}\n")
    }

    /**
     * Fails the test unless the call throws; tool and JSON become the failure message, so a loop
     * shows which case got through. A null folder stands for no folder open.
     */
    private fun refused(tool: String, json: String, folder: Path? = dir): ToolInputException =
        assertFailsWith<ToolInputException>("$tool $json") { callTool(folder, tool, json) }

    /**
     * Joins message and hint, so a check passes whichever of the two carries the word; a null hint
     * appears as the text null.
     */
    private fun said(e: ToolInputException) = "${e.message} ${e.hint}"

    @Test
    fun `a missing path is refused`() {
        for (t in all) assertContains(said(refused(t, """{"line":4,"name":"a"}""")), "path")
    }

    @Test
    fun `a missing line and line 0 are refused with the one-based rule`() {
        for (t in all) {
            assertContains(said(refused(t, """{"path":"A.kt","name":"a"}""")), "one-based")
            assertContains(said(refused(t, """{"path":"A.kt","line":0,"name":"a"}""")), "one-based")
        }
    }

    @Test
    fun `a missing name is refused by the traces`() {
        // Slice is not in this loop, because only a forward slice needs `name`, which the next
        // test checks.
        for (t in listOf("trace_value", "show_value_path")) assertContains(said(refused(t, """{"path":"A.kt","line":4}""")), "name")
    }

    @Test
    fun `a forward slice without a name is refused`() {
        assertContains(refused("slice", """{"path":"A.kt","line":4,"direction":"forward"}""").message!!, "A forward slice needs `name`")
    }

    @Test
    fun `no open folder asks to open one`() {
        for (t in all) {
            assertEquals("open a folder first.", refused(t, """{"path":"A.kt","line":4,"name":"a"}""", null).hint)
            // A path to a file rather than a folder gets the same hint as no folder at all.
            assertEquals("open a folder first.", refused(t, """{"path":"A.kt","line":4,"name":"a"}""", dir.resolve("A.kt")).hint)
        }
    }

    @Test
    fun `no function at the line points to read_code`() {
        for (t in all) assertContains(refused(t, """{"path":"A.kt","line":1,"name":"top"}""").hint!!, "read_code")
    }
}
