/*
 * Runs the three tools end to end on small sources written into a temporary folder, and reads
 * their replies as the model would. callTool builds a fresh runner for every call, so each call
 * indexes the folder again and sees files written since the last one. Traces are checked through
 * "kind line" pairs, slices through the line numbers they print, and cards through their data.
 */
package app.flow

import com.altatix.ai.agent.ToolResult
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.json.JsonMapper
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

private val mapper = JsonMapper.builder().build()

/**
 * A tool name that no tool has makes first throw.
 */
internal fun callTool(dir: Path?, tool: String, json: String, id: String = "call-1"): ToolResult =
    runBlocking { tools(BackendRunner(dir)).first { it.name == tool }.execute(mapper.readTree(json), ToolContext(id)) }

class JobsTest {
    @TempDir
    lateinit var dir: Path

    private fun write(file: String, code: String) = Files.writeString(dir.resolve(file), code.trimIndent() + "\n")

    // "kind line" of each trace step, in order, as the model reads them.
    private fun places(r: ToolResult) =
        Regex("""^\s*\d+\. ([a-z ]+) \S+:(\d+)""", RegexOption.MULTILINE).findAll(r.model)
            .map { "${it.groupValues[1]} ${it.groupValues[2]}" }.toList()

    // The line numbers a slice keeps.
    private fun kept(r: ToolResult) =
        Regex("""^(\d+): """, RegexOption.MULTILINE).findAll(r.model).map { it.groupValues[1].toInt() }.toSet()

    private val kotlin = """
        fun sum(): Int {
            val a = 2
            val b = 3
            val total = a + b
            return total
        }

        fun f(x: Int, y: Int): Int {
            return y
        }

        fun g(q: Int): Int {
            val r = f(y = q, x = 5)
            return r
        }

        fun twice(v: Int): Int {
            return v + v
        }

        fun use(): Int {
            val n = 3
            val m = twice(n)
            return m
        }
    """

    private val pick = """
        fun pick(flag: Boolean, x: Int, noise: Int): Int {
            var r = 0
            val junk = noise + 2
            println(junk)
            if (flag) {
                r = x
            } else {
                r = x + 1
            }
            return r
        }

        fun mix(a: Int, b: Int, z: Int): Int {
            val c = a + 1
            val d = b + 2
            val w = z + 3
            val s = c + d
            return s + w
        }
    """

    @Test
    fun `trace back on Kotlin reaches the sources and the callers by argument name`() {
        write("A.kt", kotlin)
        val total = places(callTool(dir, "trace_value", """{"path":"A.kt","line":4,"name":"total"}"""))
        assertTrue("set 2" in total && "set 3" in total, "$total")
        val y = callTool(dir, "trace_value", """{"path":"A.kt","line":9,"name":"y"}""")
        assertEquals(listOf("start 9", "parameter 8", "passed 13", "parameter 12"), places(y), y.model)
        assertContains(y.model, "`q` comes in as a parameter of g")
    }

    @Test
    fun `trace forward on Kotlin goes into the callee and back to the caller`() {
        write("A.kt", kotlin)
        val r = callTool(dir, "trace_value", """{"path":"A.kt","line":22,"name":"n","direction":"forward"}""")
        // n goes into twice as v, comes back on 18, is set into m and is returned on 24.
        assertEquals(
            listOf("start 22", "passed 23", "parameter 17", "returned 18", "used 23", "set 23", "returned 24"),
            places(r), r.model,
        )
        assertContains(r.model, "use gets it back here.")
    }

    @Test
    fun `trace on TypeScript follows a return into the callee`() {
        write("app.ts", """
            function double(n: number): number {
              return n * 2;
            }
            export function run(x: number): number {
              const y = x + 1;
              const z = double(y);
              return z;
            }
        """)
        val r = callTool(dir, "trace_value", """{"path":"app.ts","line":7,"name":"z"}""")
        val got = places(r)
        for (p in listOf("set 6", "returned 2", "parameter 1", "passed 6", "set 5")) assertContains(got, p, r.model)
    }

    @Test
    fun `trace on TSX passes a JSX attribute into the component`() {
        write("view.tsx", """
            function Label({ text }: { text: string }) {
              return <span>{text}</span>;
            }
            export function Page() {
              const title = "Hi";
              return <Label text={title} />;
            }
        """)
        val r = callTool(dir, "trace_value", """{"path":"view.tsx","line":5,"name":"title","direction":"forward"}""")
        val got = places(r)
        assertTrue("passed 6" in got && "parameter 1" in got, r.model)
        assertContains(r.model, "As `text` in Label.")
    }

    @Test
    fun `trace on JavaScript finds a field's writes and declaration`() {
        write("counter.js", """
            class Counter {
              count = 0;
              constructor(start) {
                this.count = start;
              }
              bump() {
                this.count = this.count + 1;
              }
              get() {
                return this.count;
              }
            }
        """)
        val r = callTool(dir, "trace_value", """{"path":"counter.js","line":10,"name":"this.count"}""")
        val got = places(r)
        // Reading this.count leads back to the field's initializer and to both writes through
        // this.
        for (p in listOf("declared 2", "field write 4", "field write 7")) assertContains(got, p, r.model)
    }

    @Test
    fun `a call with two bodies in the folder is not linked`() {
        write("one.kt", """
            fun load(k: String): String {
                return k
            }
        """)
        write("two.kt", """
            fun load(k: String): String {
                return k + "!"
            }

            fun main2(): String {
                val v = load("a")
                return v
            }
        """)
        val r = callTool(dir, "trace_value", """{"path":"two.kt","line":7,"name":"v"}""")
        // load has two bodies, so no return from either body is followed.
        val outside = r.model.lines().single { "outside two.kt:6" in it }
        assertContains(outside, "not linked")
        assertFalse(places(r).any { it.startsWith("returned") }, r.model)
    }

    @Test
    fun `show_value_path sends the trace's steps as a card`() {
        write("A.kt", kotlin)
        val args = """{"path":"A.kt","line":22,"name":"n","direction":"forward"}"""
        val card = callTool(dir, "show_value_path", args, id = "call-7").call!!
        assertEquals("value_path", card.type)
        // The card's id is the call id from the context.
        assertEquals("call-7", card.id)
        @Suppress("UNCHECKED_CAST")
        val steps = (card.data["steps"] as List<Map<String, Any?>>).map { "${it["kind"]} ${it["line"]}" }
        // The card lists the same steps, in the same order, as the text reply.
        assertEquals(places(callTool(dir, "trace_value", args)), steps)
    }

    @Test
    fun `slice back on a name keeps the branches that decide it`() {
        write("S.kt", pick)
        val r = callTool(dir, "slice", """{"path":"S.kt","line":10,"name":"r"}""")
        assertEquals(setOf(5, 6, 8, 10), kept(r), r.model)
        val params = r.model.lines().single { it.startsWith("Comes in through parameters:") }
        assertTrue("x" in params && "flag" in params && "noise" !in params, params)
    }

    @Test
    fun `slice back without a name follows everything the line reads`() {
        write("S.kt", pick)
        val r = callTool(dir, "slice", """{"path":"S.kt","line":17}""")
        assertEquals(setOf(14, 15, 17), kept(r), r.model)
        assertContains(r.model, "Comes in through parameters: a, b.")
    }

    @Test
    fun `slice forward on a name keeps what it affects`() {
        write("S.kt", pick)
        val r = callTool(dir, "slice", """{"path":"S.kt","line":1,"name":"x","direction":"forward"}""")
        // x is read on 6 and 8, whose r reaches the return. The decision on 5 reads flag, not x,
        // so it stays out.
        assertEquals(setOf(6, 8, 10), kept(r), r.model)
        assertContains(r.model, "Reaches the return value.")
        // A step that reads the value under a branch on it is affected whole.
        write("s.js", """
            function s(a, b) {
              let y = 0;
              if (a > 0)
                a = a + 1, y = b;
              return y;
            }
        """)
        val js = callTool(dir, "slice", """{"path":"s.js","line":1,"name":"a","direction":"forward"}""")
        assertEquals(setOf(3, 4, 5), kept(js), js.model)
    }

    @Test
    fun `the start lists the tools with their schemas`() {
        val out = ByteArrayOutputStream()
        val old = System.out
        // main prints to System.out, which is swapped for a buffer and restored in finally even if
        // main throws.
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(dir.toString()))
        } finally {
            System.setOut(old)
        }
        val text = out.toString()
        for (name in listOf("trace_value", "show_value_path", "slice")) assertContains(text, "$name: ")
        val schemas = text.lines().filter { it.trim().startsWith("schema: ") }
        assertEquals(3, schemas.size, text)
        // trace_value and show_value_path require the same arguments. slice requires only path and
        // line, and direction is one of its optional fields.
        assertContains(schemas[0], """"required":["path","line","name"]""")
        assertContains(schemas[1], """"required":["path","line","name"]""")
        assertContains(schemas[2], """"required":["path","line"]""")
        assertContains(schemas[2], """"direction"""")
    }
}
