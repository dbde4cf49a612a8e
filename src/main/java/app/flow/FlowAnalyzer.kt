package app.flow

import com.altatix.dataflow.ir.FunctionIr
import com.altatix.dataflow.trace.CallerSite

/**
 * The engine's view of a project, as the flow tools see it: where a function is,
 * who calls it, what a symbol defines, who owns a line.
 */
interface FlowAnalyzer {

    /**
     * Null when no function is found, so callers must handle that case.
     */
    fun findFunction(path: String): FunctionIr?

    fun findFunctionAt(path: String, line: Int): FunctionIr?

    fun getLineNames(path: String): Map<Int, String>

    /**
     * Having no callers is an empty list, never null.
     */
    fun findCallers(path: String): List<CallerSite>

    /** The functions that define `name`. */
    fun findFunctionsBySymbol(path: String, pkg: String, name: String?): List<FunctionIr>

    /** A text paired with a locator for the symbol. */
    fun resolveCall(path: String, pkg: String, name: String?): Pair<String, FunctionLocator>?

    fun getContextAt(path: String, line: Int): String? = null
}
