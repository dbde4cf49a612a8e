package app.flow

import com.altatix.dataflow.ir.Assignment
import com.altatix.dataflow.ir.Field
import com.altatix.dataflow.ir.FunctionIr
import com.altatix.dataflow.ir.Input
import com.altatix.dataflow.ir.StepKind
import com.altatix.dataflow.ir.Target
import com.altatix.sourceparser.Language
import kotlin.test.Test
import kotlin.test.assertEquals

class FunctionIrBuilderTest {
    private fun ir(code: String, language: Language = Language.KOTLIN, type: String = "function_declaration"): FunctionIr {
        val locator = FunctionLocator("a", language, code.trimIndent())
        return locator.buildFunctionIr(locator.tree.root().nodes().first { it.type() == type }, "id", "f")
    }

    private fun js(code: String) = ir(code, Language.JAVASCRIPT)

    /** The lines of the steps that follow the step on [line]; EXIT is 0. */
    private fun FunctionIr.next(line: Int): Set<Int> =
        successors[stepAt(line).id].map { if (it == FunctionIr.EXIT) 0 else steps[it].line }.toSet()

    private fun local(name: String) = Input.Local(name)

    @Test
    fun `if joins both branches and without else falls through from the decision`() {
        val f = ir("""
            fun f(c: Boolean, a: Int, b: Int): Int {
                var r = 0
                if (c) {
                    r = 1
                } else {
                    r = 2
                }
                if (a > b)
                    r += a
                if (c) { r = 3 } else { r = 4 }
                return r
            }
        """)
        assertEquals(setOf(4, 6), f.next(3))
        assertEquals(setOf(8), f.next(4))
        assertEquals(setOf(8), f.next(6))
        assertEquals(setOf(9, 10), f.next(8))
        assertEquals(setOf(0), f.next(11))
        // The one-line if gives a decision and then each branch as separate steps on the same
        // line, in source order.
        assertEquals(listOf(StepKind.DECISION, StepKind.STATEMENT, StepKind.STATEMENT), f.stepsAt(10).map { it.kind })
        assertEquals(listOf("r = 3", "r = 4"), f.stepsAt(10).drop(1).map { it.code })
    }

    @Test
    fun `when never falls through and leaves its decision only without else`() {
        val f = ir("""
            fun f(x: Int): Int {
                var r = 0
                when (x) {
                    1 -> r = 1
                    2 -> r = 2
                }
                when {
                    x > 5 -> r = 3
                    else -> r = 4
                }
                return r
            }
        """)
        assertEquals(setOf(4, 5, 7), f.next(3))
        assertEquals(setOf(7), f.next(4))
        assertEquals(setOf(8, 9), f.next(7))
        assertEquals(setOf(11), f.next(8))
    }

    @Test
    fun `switch falls through until a break and leaves its decision without a default`() {
        val f = js("""
            function f(x) {
              let r = 0;
              switch (x) {
                case 1:
                  r = 1;
                case 2:
                  r = 2;
                  break;
                case 3:
                  r = 3;
              }
              return r;
            }
        """)
        assertEquals(setOf(5, 7, 10, 12), f.next(3))
        assertEquals(setOf(7), f.next(5))
        assertEquals(setOf(12), f.next(8))
        assertEquals(setOf(12), f.next(10))
    }

    @Test
    fun `a continue inside a switch goes to the loop around it through its finally`() {
        val f = js("""
            function f(xs, i) {
              do {
                try {
                  switch (xs[i]) {
                    case 1:
                      continue;
                    default:
                      return i;
                  }
                } finally {
                  i++;
                }
              } while (i < 3);
              return -1;
            }
        """)
        // The continue runs the finally on 11 first. The finally then either completes the return
        // on 8 at EXIT or goes to the test on 13, which loops back to the try or leaves.
        assertEquals(setOf(11), f.next(6))
        assertEquals(setOf(0, 13), f.next(11))
        assertEquals(setOf(3, 14), f.next(13))
    }

    @Test
    fun `kotlin loops follow break continue labels and run a do-while body first`() {
        val f = ir("""
            fun f(xs: List<Int>): Int {
                var s = 0
                outer@ for (x in xs) {
                    for (y in xs) {
                        if (y > 3)
                            break@outer
                        if (y < 0)
                            continue
                        s += y
                    }
                    s += x
                }
                do {
                    s--
                } while (s > 0)
                return s
            }
        """)
        assertEquals(setOf(4, 14), f.next(3))
        assertEquals(setOf(5, 11), f.next(4))
        assertEquals(setOf(14), f.next(6))
        assertEquals(setOf(4), f.next(8))
        assertEquals(setOf(3), f.next(11))
        assertEquals(setOf(14, 16), f.next(15))
    }

    @Test
    fun `js labeled break leaves the outer loop and continue goes to the update`() {
        val f = js("""
            function f(xs) {
              let s = 0;
              outer: for (const x of xs) {
                for (let i = 0; i < x; i++) {
                  if (i > 3)
                    break outer;
                  if (i < 0)
                    continue;
                  s += i;
                }
              }
              return s;
            }
        """)
        val update = f.stepsAt(4).single { it.code == "i++" }
        assertEquals(listOf(update.id), f.successors[f.stepAt(8).id])
        assertEquals(setOf(12), f.next(6))
    }

    @Test
    fun `try body reaches the catch and a return inside runs finally before EXIT`() {
        val f = ir("""
            fun f(a: Int): Int {
                var r = 0
                try {
                    r = g(a)
                    if (r > 0)
                        return r
                    r = h(r)
                } catch (e: Exception) {
                    r = -1
                } finally {
                    log(r)
                }
                return r
            }
        """)
        val catch = f.stepAt(9)
        assertEquals("catch e", catch.code)
        assertEquals(listOf(Assignment(Target.Local("e"), emptySet())), catch.assignments)
        assertEquals(setOf(5, 9), f.next(4))
        assertEquals(setOf(9, 11), f.next(6))
        assertEquals(setOf(9, 11), f.next(7))
        assertEquals(setOf(0, 13), f.next(11))
        assertEquals(setOf(0), f.next(13))
    }

    @Test
    fun `steps and call sites carry 1-based lines and kotlin assignments their inputs`() {
        val f = ir("""
            fun f(a: Int, b: Int): Int {
                var x = a + b
                x = b
                x += a
                g(
                    x, sep = a
                )
                return x
            }
        """)
        assertEquals(listOf(Assignment(Target.Local("x"), setOf(local("a"), local("b")))), f.stepAt(2).assignments)
        assertEquals(listOf(Assignment(Target.Local("x"), setOf(local("b")))), f.stepAt(3).assignments)
        assertEquals(listOf(Assignment(Target.Local("x"), setOf(local("a"), local("x")), weak = true)), f.stepAt(4).assignments)
        val call = f.stepAt(6)
        assertEquals(Triple(5, 7, "g("), Triple(call.line, call.endLine, call.code))
        val site = f.sites.single()
        assertEquals(listOf(site.index), call.sites)
        assertEquals(5, site.line)
        assertEquals(listOf(null, "sep"), site.argNames)
        assertEquals(listOf(setOf<Input>(local("x")), setOf<Input>(local("a"))), site.args)
    }

    @Test
    fun `a method's owner is its enclosing class`() {
        val kotlin = ir("""
            class Box(val v: Int) {
                var count = 0
                fun run(a: Int) {
                    count = a
                }
            }
        """)
        assertEquals("Box", kotlin.owner)
        // Assigning the bare name count inside Box's method becomes a write to the field
        // Box.count.
        assertEquals(Target.FieldWrite(Field("Box", "count")), kotlin.stepAt(4).assignments.single().target)
        val ts = ir("""
            class Svc {
              run(a: number) {
                return a;
              }
            }
        """, Language.TYPESCRIPT, "method_definition")
        assertEquals("Svc", ts.owner)
    }

    @Test
    fun `js writes on the right of a short-circuit are weak but not those of plain operators`() {
        val f = js("""
            function f(a, b) {
              let x = 0;
              a && (x = b());
              a ?? (x = b());
              a + (x = b());
              return x;
            }
        """)
        // Each line has one assignment, to x, and only its weak flag differs.
        assertEquals(listOf(true, true, false), (3..5).map { f.stepAt(it).assignments.single().weak })
    }
}
