/*
 * Command-line entry that builds the three tools on one BackendRunner. With only a folder, it
 * prints each tool's name, description and JSON schema. With a tool name and JSON arguments, it
 * runs that tool once and prints its reply. Bad usage or an unknown tool exits with status 2, and
 * a ToolInputException exits with 1 after printing its message and hint.
 */
package app.flow

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.internal.JsonSchemaElementUtils
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Path
import java.util.UUID
import kotlin.system.exitProcess

private val json = JsonMapper.builder().build()

/** The tools the agent offers the model, on the open folder of [runner]. */
fun tools(runner: BackendRunner): List<Tool> {
    // All three tools get the same SliceService, and so the same runner and its cached index.
    val service = SliceService(runner)
    return listOf(TraceValueTool(service), ShowValuePathTool(service), SliceFunctionTool(service))
}

/**
 * `<folder>` lists the tools; `<folder> <tool> '<json arguments>'` runs one call as the agent does
 * and prints its reply.
 */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: java -jar flow.jar <folder> [<tool> '<json arguments>']")
        exitProcess(2)
    }
    val tools = tools(BackendRunner(Path.of(args[0])))
    if (args.size == 1) {
        for (tool in tools) {
            println("${tool.name}: ${tool.title}")
            println("  ${tool.description}")
            println("  schema: ${json.writeValueAsString(JsonSchemaElementUtils.toMap(tool.schema))}")
        }
        return
    }
    val tool = tools.firstOrNull { it.name == args[1] } ?: run {
        System.err.println("No tool is called ${args[1]}; the tools are ${tools.joinToString { it.name }}.")
        exitProcess(2)
    }
    val reply = try {
        // Missing arguments default to an empty JSON object. Each run gets a fresh random call id,
        // which the tool sees through ToolContext.
        runBlocking { tool.execute(json.readTree(args.getOrElse(2) { "{}" }), ToolContext(UUID.randomUUID().toString())) }
    } catch (e: ToolInputException) {
        println("error: ${e.message}")
        e.hint?.let { println("hint: $it") }
        exitProcess(1)
    }
    printReply(reply)
}

private fun printReply(reply: ToolResult) {
    println("title: ${reply.title}")
    println(reply.model)
    // steps, when present, is printed as a hint after the model text.
    reply.steps?.let { println("hint: $it") }
    for (place in reply.navigate) {
        println("open: ${place.file}:${place.startLine}-${place.endLine}" + (place.function?.let { " in $it" } ?: ""))
    }
    reply.call?.let { println("card: ${json.writeValueAsString(it)}") }
}
