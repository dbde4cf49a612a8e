/*
 * Runs the value tracer, and the lookups it builds on, over small Kotlin programs written into a
 * temp folder as A.kt. Each helper builds a fresh AnalysisBackend over the folder and wraps it in
 * a FunctionResolver. It then either runs a ValueTracer with chosen limits or calls the resolver's
 * function and call-site lookups directly. The nested groups cover three areas: return summaries
 * settling under recursion, the way each tracer limit cuts a trace and the note it leaves in
 * `skipped`, and how calls in one function are matched to their callees.
 */
package app.flow

import com.altatix.dataflow.analysis.Source
import com.altatix.dataflow.analysis.SummaryTarget
import com.altatix.dataflow.trace.TraceKind
import com.altatix.dataflow.trace.ValueTrace
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TracerTest {
    @TempDir
    lateinit var dir: Path

    private fun backend(code: String): AnalysisBackend {
        Files.writeString(dir.resolve("A.kt"), code.trimIndent())
        return AnalysisBackend(dir)
    }

    /**
     * Limits go to ValueTracer positionally; requireNotNull fails the test when the tracer returns
     * null.
     */
    private fun trace(code: String, line: Int, name: String, backward: Boolean = true,
                      steps: Int = 60, depth: Int = 4, callers: Int = 8, functions: Int = 300): ValueTrace {
        val tracer = ValueTracer(FunctionResolver(backend(code)), steps, depth, callers, functions)
        return requireNotNull(tracer.trace("A.kt", line, name, backward))
    }

    private fun ValueTrace.lines(): List<Int> = steps.map { it.line }

    /**
     * Matches on substring, so a test can check just the lead of a longer note.
     */
    private fun ValueTrace.hasNote(text: String) =
        assertTrue(skipped.any { text in it }, "no note with \"$text\" in $skipped")

    @Nested
    inner class SummariesAcrossRecursion {
        // Builds the program index from every callable symbol in A.kt and its call sites, then
        // maps each function's label to the sources that reach its return.
        private fun returnSources(code: String): Map<String, Set<Source>> {
            val backend = backend(code)
            val resolver = FunctionResolver(backend)
            val functions = backend.symbolsIn("A.kt").filter { it.callable }
                .associate { it.id to requireNotNull(resolver.findFunction(it.id)) }
            val sites = functions.keys.associateWith { resolver.findCallees(it) }
            val summaries = Summaries(ProgramIndex(functions, sites)).computeSummaries()
            return functions.values.associate { it.label to summaries.getValue(it.id).into(SummaryTarget.Return) }
        }

        // The timeout fails the test rather than letting it hang if the summary loop never
        // settles.
        @Test
        @Timeout(20)
        fun `a parameter reaching the return only through self-recursion is in the summary`() {
            val sources = returnSources("""
                fun swap(a: Int, b: Int): Int {
                    if (a == 0) return b
                    return swap(b, a)
                }
            """)
            // `b` reaches the return directly; `a` reaches it only through `swap(b, a)`, which
            // puts it in the `b` slot, so both parameters must appear.
            assertEquals(setOf(Source.Param(0), Source.Param(1)), sources["swap"])
        }

        @Test
        @Timeout(20)
        fun `mutually recursive functions reach a fixed point with both parameters`() {
            val sources = returnSources("""
                fun ping(a: Int, b: Int): Int {
                    if (a == 0) return b
                    return pong(b, a)
                }
                fun pong(a: Int, b: Int): Int = ping(a, b)
            """)
            // pong hands its parameters straight to ping, so both summaries need the swap made in
            // ping's call to pong.
            assertEquals(setOf(Source.Param(0), Source.Param(1)), sources["ping"])
            assertEquals(setOf(Source.Param(0), Source.Param(1)), sources["pong"])
        }
    }

    @Nested
    inner class Limits {
        /**
         * After trimIndent: 1 `fun chain`, 2 `a = p`, 3 `b = a`, 4 `c = b`, 5 `return c`.
         */
        private val chain = """
            fun chain(p: Int): Int {
                val a = p
                val b = a
                val c = b
                return c
            }
        """

        @Test
        fun `maxSteps cuts the trace with places still queued`() {
            val cut = trace(chain, 5, "c", steps = 2)
            assertEquals(listOf(5, 4), cut.lines())
            cut.hasNote("1 more places were not followed: the trace stops at 2 steps")
            val full = trace(chain, 5, "c")
            assertEquals(listOf(5, 4, 3, 2, 1), full.lines())
            assertTrue(full.skipped.none { "stops at" in it })
        }

        @Test
        fun `a step refused at maxSteps still gets the stop note`() {
            val cut = trace("""
                fun pick(p: Boolean): Int {
                    if (p) return 1
                    return 2
                }
                fun use(): Int {
                    val r = pick(true)
                    return r
                }
            """, 7, "r", steps = 3)
            assertEquals(listOf(7, 6, 2), cut.lines())
            cut.hasNote("Some places were not followed: the trace stops at 3 steps")
        }

        /**
         * leaf has three callers (mid, other and third), and top reaches leaf only through mid.
         */
        private val callers = """
            fun leaf(x: Int): Int = x
            fun mid(y: Int): Int = leaf(y)
            fun top(z: Int): Int = mid(z)
            fun other(w: Int): Int = leaf(w)
            fun third(v: Int): Int = leaf(v)
        """

        @Test
        fun `maxDepth stops following callers`() {
            val near = trace(callers, 1, "x", depth = 1)
            assertTrue(3 !in near.lines(), "top followed: ${near.lines()}")
            near.hasNote("Functions more than 1 calls away from the start were not followed.")
            val far = trace(callers, 1, "x")
            assertTrue(3 in far.lines())
        }

        @Test
        fun `maxDepth stops a forward trace at the callee but keeps the call's result`() {
            val t = trace("""
                fun id(v: Int): Int = v
                fun start(p: Int): Int {
                    val r = id(p)
                    return r
                }
            """, 3, "p", backward = false, depth = 0)
            assertTrue(1 !in t.lines(), "callee entered: ${t.lines()}")
            assertTrue(t.steps.any { it.kind == TraceKind.ASSIGNED && it.note == "It goes into `r` here." })
            t.hasNote("Functions more than 0 calls away from the start were not followed.")
        }

        @Test
        fun `more callers than maxCallers follows the first ones and says so`() {
            // Depth 1 limits the trace to leaf's direct callers, and of those three only two get a
            // PASSED step.
            val t = trace(callers, 1, "x", callers = 2, depth = 1)
            assertEquals(2, t.steps.count { it.kind == TraceKind.PASSED })
            t.hasNote("leaf has 3 callers; the first 2 were followed.")
        }

        @Test
        fun `a parameter of a function nothing calls comes from outside`() {
            // Nothing calls top, so the backward trace ends at its parameter, with just a START
            // and a PARAMETER step.
            val t = trace(callers, 3, "z")
            assertEquals(listOf(TraceKind.START, TraceKind.PARAMETER), t.steps.map { it.kind })
            t.hasNote("Nothing in the folder calls top: `z` comes from outside it")
        }

        @Test
        fun `calls past maxFunctions are read as calls out of the folder`() {
            // Lines: 1 `inner`, 2 `outer`, 3 `r = inner(p)`, 4 `return r`.
            val code = """
                fun inner(v: Int): Int = v
                fun outer(p: Int): Int {
                    val r = inner(p)
                    return r
                }
            """
            val t = trace(code, 4, "r", functions = 1)
            assertTrue(t.steps.any { it.kind == TraceKind.OUTSIDE && it.line == 3 })
            assertTrue(1 !in t.lines())
            t.hasNote("Calls past the 1 functions nearest the start were read as calls out of the folder.")
            assertTrue(1 in trace(code, 4, "r").lines())
        }
    }

    @Nested
    inner class CallSiteAlignment {
        /**
         * Keys are the resolver's call-site keys; as the expected maps show, they count calls in
         * order, and calls with no callee in the folder get no entry.
         */
        private fun lineNames(code: String, function: String): Map<Int, String> {
            val backend = backend(code)
            val ids = backend.symbolsIn("A.kt").filter { it.callable }.associate { it.name to it.id }
            return FunctionResolver(backend).findCallees(ids.getValue(function))
                .mapValues { (_, id) -> backend.node(id)!!.name }
        }

        /**
         * h has two bodies, the top-level one and C's member; Meter names both a class and a
         * function.
         */
        private val code = """
            fun f(v: Int): Int = v
            fun g(v: Int): Int = v
            fun h(v: Int): Int = v
            class C { fun h(v: Int): Int = v }
            fun mixed(a: Int): Int = maxOf(a, 0) + f(a) + g(a)
            fun twice(a: Int): Int = f(a) + f(a)
            fun ambiguous(a: Int): Int = h(a)
            class Meter(val v: Int)
            fun Meter(s: String): Int = s.length
            fun measure(t: String): Int = Meter(t)
        """

        @Test
        fun `two calls to different functions on one line map to their own callees`() {
            // maxOf is call 0 and has no entry because it is not declared in the folder.
            assertEquals(mapOf(1 to "f", 2 to "g"), lineNames(code, "mixed"))
        }

        @Test
        fun `two calls of one function on one line map to separate sites`() {
            // Both calls to f keep their own key, so neither site hides the other.
            assertEquals(mapOf(0 to "f", 1 to "f"), lineNames(code, "twice"))
        }

        @Test
        fun `a call naming a function and a class keeps the function it matched first`() {
            val backend = backend(code)
            val measure = backend.symbolsIn("A.kt").single { it.name == "measure" }
            // single() requires exactly one mapped call, and callable tells the function apart
            // from the class.
            val callee = FunctionResolver(backend).findCallees(measure.id).values.single()
            assertTrue(backend.node(callee)!!.callable)
        }

        @Test
        fun `a call whose name has two bodies gets no mapping`() {
            // h matches both bodies, so the call gets no mapping rather than one picked at random.
            assertEquals(emptyMap(), lineNames(code, "ambiguous"))
        }
    }
}
