/*
 * Checks TraceFormatter's argument helpers against one parsed JSON object, and its rendering of a
 * ValueTrace as numbered text. Format cases build steps in A.kt whose code and note come from
 * their line, so every part of a rendered line can be traced to its step.
 */
package app.flow

import com.altatix.dataflow.trace.TraceKind
import com.altatix.dataflow.trace.TraceStep
import com.altatix.dataflow.trace.ValueTrace
import org.junit.jupiter.api.Nested
import tools.jackson.databind.json.JsonMapper
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FormatterTest {
    /**
     * One field per case: a padded string, a blank, an integer and its padded text, a fraction and
     * its text, and a boolean.
     */
    private val json = JsonMapper.builder().build()
        .readTree("""{"s": "  main.kt ", "blank": "   ", "num": 12, "text": " 12 ", "frac": 1.5, "fracText": "1.5", "flag": true}""")

    @Nested
    inner class Arguments {
        @Test
        fun `getString trims strings and gives null for non-strings, blanks and missing fields`() {
            assertEquals("main.kt", TraceFormatter.getString(json, "s"))
            assertNull(TraceFormatter.getString(json, "num"))
            assertNull(TraceFormatter.getString(json, "flag"))
            assertNull(TraceFormatter.getString(json, "blank"))
            assertNull(TraceFormatter.getString(json, "missing"))
        }

        @Test
        fun `getInt reads integral numbers and numeric strings, not fractions or other values`() {
            assertEquals(12, TraceFormatter.getInt(json, "num"))
            assertEquals(12, TraceFormatter.getInt(json, "text"))
            assertNull(TraceFormatter.getInt(json, "frac"))
            assertNull(TraceFormatter.getInt(json, "fracText"))
            assertNull(TraceFormatter.getInt(json, "flag"))
            assertNull(TraceFormatter.getInt(json, "missing"))
        }

        @Test
        fun `normalizePath turns backslashes into slashes and strips leading dot-slashes and slashes`() {
            assertEquals("src/app/Main.kt", TraceFormatter.normalizePath("src\\app\\Main.kt"))
            // The outer spaces are trimmed, the backslashes become slashes, and both leading
            // dot-slashes are stripped.
            assertEquals("src/Main.kt", TraceFormatter.normalizePath(" .\\.\\src\\Main.kt "))
            assertEquals("src/Main.kt", TraceFormatter.normalizePath("//src/Main.kt"))
            // Only leading dot-slashes go; an inner one stays as it is.
            assertEquals("src/./Main.kt", TraceFormatter.normalizePath("./src/./Main.kt"))
        }

        @Test
        fun `normalizeName drops a this prefix and gives null for blank names`() {
            assertEquals("item", TraceFormatter.normalizeName(" this.item "))
            assertEquals("other.item", TraceFormatter.normalizeName("other.item"))
            // After the prefix only a blank is left, which counts as no name.
            assertNull(TraceFormatter.normalizeName("this. "))
            assertNull(TraceFormatter.normalizeName("  "))
            assertNull(TraceFormatter.normalizeName(null))
        }

        @Test
        fun `isBackward is false only for the forward words`() {
            for (word in listOf("forward", " Forwards ", "OUT", "down")) assertFalse(TraceFormatter.isBackward(word), word)
            // The whole trimmed word is matched, in any case, so "forwardly", an empty string and
            // null all mean backward.
            for (word in listOf("backward", "up", "forwardly", "", null)) assertTrue(TraceFormatter.isBackward(word), "$word")
        }
    }

    @Nested
    inner class Format {
        private fun step(index: Int, from: Int?, kind: TraceKind, line: Int, function: String, possible: Boolean = false) =
            TraceStep(index, from, kind, "A.kt", line, function, "code$line", "note $line.", possible)

        @Test
        fun `steps are indented by parent depth and refer to their parent one-based`() {
            val trace = ValueTrace("x", backward = true, steps = listOf(
                step(0, null, TraceKind.START, 5, "run"),
                step(1, 0, TraceKind.ASSIGNED, 4, "run"),
                step(2, 1, TraceKind.PARAMETER, 1, "", possible = true),
                step(3, 0, TraceKind.FIELD_READ, 9, "load"),
            ), skipped = listOf("first reason.", "second reason."))
            // Displayed step 2 comes from 1 and step 3 from 2, so they sit two and four spaces in,
            // while step 4 comes from 1 and sits two in. ASSIGNED prints as "set", an empty
            // function drops " in ...", and a possible step adds "(possible)".
            assertEquals("""
                Where `x` comes from (4 places):
                1. start A.kt:5 in run: `code5`. note 5.
                  2. set A.kt:4 in run: `code4`. note 4. [from 1]
                    3. parameter A.kt:1: `code1`. note 1. (possible) [from 2]
                  4. field read A.kt:9 in load: `code9`. note 9. [from 1]
                Not followed: first reason.
                Not followed: second reason.
            """.trimIndent(), TraceFormatter.format(trace))
        }

        @Test
        fun `a forward trace says where the value goes`() {
            val trace = ValueTrace("y", backward = false, steps = listOf(step(0, null, TraceKind.START, 2, "f")), skipped = emptyList())
            // The header has no singular form, so one step reads "1 places".
            assertEquals("Where `y` goes (1 places):\n1. start A.kt:2 in f: `code2`. note 2.", TraceFormatter.format(trace))
        }
    }
}
