package app.flow

import com.altatix.dataflow.ir.StepKind
import com.altatix.dataflow.trace.FunctionSlice
import com.altatix.dataflow.trace.SliceLine
import com.altatix.dataflow.trace.ValueTrace

/**
 * Runs value traces and function-bounded program slices inside one [BackendRunner] window: it
 * resolves the seed function via [FunctionResolver], computes slices via [ProgramSlicer], and
 * returns plain result rows.
 */
class SliceService(private val runner: BackendRunner) {
  /**
   * Trace the value/data flow of [name] at [line] in [file], backward or forward, using a
   * [ValueTracer] over a [FunctionResolver] on the backend.
   */
  suspend fun trace(file: String, line: Int, name: String, backward: Boolean): ValueTrace? =
    runner.withBackend(
      onUnavailable = null,
    ) { backend ->
      val tracer = ValueTracer(FunctionResolver(backend))
      // The resolver and its caches live only for this backend window.
      tracer.trace(file, line, name, backward)
    }

  /**
   * The function-bounded program slice anchored at the function containing [line] in [file]:
   * backward = values feeding [line], forward = values [name] influences at [line]. For a forward
   * slice [name] is required. Returns null if no function encloses [line].
   */
  suspend fun sliceFunction(file: String, line: Int, name: String?, backward: Boolean): FunctionSlice? {
    // Checked before a backend window is opened, so bad input fails without using the runner.
    if (!backward && name == null) throw IllegalArgumentException("A forward slice needs `name`.")
    return runner.withBackend(
      onUnavailable = null,
    ) { backend ->
      val resolver = FunctionResolver(backend)
      // No enclosing function makes the whole call return null.
      val fn = resolver.findFunctionAt(file, line) ?: return@withBackend null
      val anchor = fn.stepAt(line, name)
      val slicer = ProgramSlicer(fn)
      // requireNotNull cannot fail here, since the forward case without a name is rejected above.
      val slice =
        if (backward) slicer.backwardSlice(anchor.id, variable = name)
        else slicer.forwardSlice(anchor.id, variable = requireNotNull(name))
      // One entry per source line; exit steps are dropped.
      val lines =
        slice.steps
          .map { fn.steps[it] }
          .filter { it.kind != StepKind.EXIT }
          .distinctBy { it.line }
          .map { SliceLine(it.line, it.code) }
      // Lines keep slice order. Only the first step on each line is kept.
      FunctionSlice(fn.label, fn.file, lines, slice)
    }
  }
}
