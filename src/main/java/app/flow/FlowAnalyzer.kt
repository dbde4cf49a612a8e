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
    fun findFunction(id: String): FunctionIr?

    fun findFunctionAt(file: String, line: Int): FunctionIr?

    fun findCallees(function: String): Map<Int, String>

    /**
     * Having no callers is an empty list, never null.
     */
    fun findCallers(function: String): List<CallerSite>

    /** The functions that may use the member [member] of the type [owner]. */
    fun findFunctionsBySymbol(owner: String, file: String, member: String?): List<FunctionIr>

    /** The file that declares [owner], paired with a locator over it. */
    fun resolveCall(owner: String, file: String, member: String?): Pair<String, FunctionLocator>?

    fun getContextAt(file: String, line: Int): String? = null
}
