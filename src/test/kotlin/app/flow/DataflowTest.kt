package app.flow

import com.altatix.dataflow.ir.Field
import com.altatix.dataflow.ir.FunctionIr
import com.altatix.sourceparser.Language
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DataflowTest {
    private fun ir(kotlin: String): FunctionIr {
        val locator = FunctionLocator("a.kt", Language.KOTLIN, kotlin.trimIndent())
        return locator.buildFunctionIr(locator.tree.root().nodes().first { it.type() == "function_declaration" }, "id", "f")
    }

    private fun FunctionIr.id(line: Int) = stepAt(line).id

    private fun FunctionIr.lines(steps: Collection<Int>): Set<Int> = steps.map { this.steps[it].line }.toSet()

    private val flow = ir("""
        fun f(c: Boolean, n: Int): Int {
            var x = 1
            x = 2
            if (c) {
                x = 3
            }
            var i = 0
            while (i < n) {
                i = i + x
            }
            return x
        }
    """)

    @Test
    fun `reaching definitions are killed by a redefinition, merge at a join and loop back to the head`() {
        val defs = ReachingDefinitions(flow)
        fun reaching(line: Int, name: String) = flow.lines(defs.getReachingDefinitions(flow.id(line), name).map { it.step })
        assertEquals(setOf(3), reaching(4, "x"))
        assertEquals(setOf(3, 5), reaching(11, "x"))
        assertEquals(setOf(7, 9), reaching(8, "i"))
    }

    @Test
    fun `a branch's steps have its decision on their frontier and the steps after the join do not`() {
        val frontiers = DominanceFrontiers(flow)
        assertEquals(setOf(flow.id(4)), frontiers.frontierOf(flow.id(5)))
        assertEquals(setOf(flow.id(8)), frontiers.frontierOf(flow.id(9)))
        assertEquals(emptySet(), frontiers.frontierOf(flow.id(7)))
        assertEquals(emptySet(), frontiers.frontierOf(flow.id(11)))
    }

    @Test
    fun `a cycle is one component and components come callees before callers`() {
        val calls = mapOf("main" to listOf("a"), "a" to listOf("b"), "b" to listOf("a", "c"), "c" to emptyList())
        val components = StronglyConnectedComponents.stronglyConnectedComponents(calls.keys) { calls.getValue(it) }
        // main calls a, a and b call each other, and b calls c, so c comes first, then the cycle,
        // then main.
        assertEquals(listOf(setOf("c"), setOf("a", "b"), setOf("main")), components.map { it.toSet() })
    }

    private val sliced = ir("""
        class C {
            var limit = 0
            fun f(a: Int, b: Int): Int {
                var r = 0
                val unused = b * 2
                if (a > limit) {
                    r = g(b)
                }
                val q = a + 1
                return r + q
            }
        }
    """)

    @Test
    fun `a backward slice follows definitions and the deciding step`() {
        val slice = ProgramSlicer(sliced).backwardSlice(sliced.id(10), "r")
        assertEquals(setOf(4, 6, 7, 10), sliced.lines(slice.steps))
        assertEquals(setOf("a", "b"), slice.params.toSet())
        assertEquals(listOf(Field("C", "limit")), slice.fields)
        assertEquals(listOf("g"), slice.calls)
        assertEquals(setOf(6, 7), sliced.lines(ProgramSlicer(sliced).backwardSlice(sliced.id(7), "r").steps))
    }

    @Test
    fun `a backward slice without a variable follows everything the step reads`() {
        val slice = ProgramSlicer(sliced).backwardSlice(sliced.id(10), null)
        assertEquals(setOf(4, 6, 7, 9, 10), sliced.lines(slice.steps))
    }

    @Test
    fun `a forward slice follows uses, marks returns and stops at a redefinition`() {
        val f = ir("""
            fun f(a: Int, c: Boolean): Int {
                var x = a
                val y = x + 1
                if (c) {
                    log(x)
                    x = 5
                }
                val z = x * 2
                x = 0
                val w = x
                return y
            }
        """)
        val slicer = ProgramSlicer(f)
        val fromDefinition = slicer.forwardSlice(f.id(2), "x")
        assertEquals(setOf(3, 5, 8, 11), f.lines(fromDefinition.steps))
        assertTrue(fromDefinition.returns)
        assertEquals(listOf("log"), fromDefinition.calls)
        val fromUse = slicer.forwardSlice(f.id(5), "x")
        assertEquals(setOf(5), f.lines(fromUse.steps))
        assertFalse(fromUse.returns)
    }
}
