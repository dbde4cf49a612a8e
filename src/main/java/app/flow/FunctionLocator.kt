package app.flow

import com.altatix.dataflow.ir.FunctionIr
import com.altatix.sourceparser.Language

// Finds the routine at a flow line and turns its body into a function IR via
// the parser and the language rules.
class FunctionLocator(
    private val file: String,
    private val language: Language,
    text: String,
) {
    private val lines: List<String> = text.lines()
    /**
     * Throws at construction when no rules exist for the language.
     */
    private val rules: LanguageRules = requireNotNull(AnalyzerRegistry.analyzerFor(language)) {
        "Data flow does not read ${language.label} yet."
    }
    val tree: SourceText = ParserFactory.parse(language.id, text)
    private val candidates: List<SyntaxNode> = tree.root().nodes()
        .filter { rules.functionTypes().contains(it.type()) }
        .toList()

    // Function IR of the routine closest to the given line range, when one is found.
    fun findFunctionAt(id: String, qualifiedName: String, line: Int, endLine: Int): FunctionIr? {
        // Keeps the bare name, so "pkg.Cls.run(int)" gives "run".
        val simpleName = qualifiedName.substringBefore('(').substringAfterLast('.')
        val matches = candidates.filter { node ->
            val declLine = declaratorLine(node)
            // A node matches if it starts on the line, if its declarator starts on the line and it
            // ends by the end line, or if it starts up to two lines later and ends up to two lines
            // before the end line.
            node.startLine() == line ||
                (declLine != null && declLine == line && node.endLine() <= endLine) ||
                (node.startLine() >= line && node.endLine() <= endLine && node.startLine() <= line + 2 &&
                    kotlin.math.abs(node.endLine() - endLine) <= 2)
        }
        // No match gives null, and equal scores keep the earliest node in tree order.
        val best = matches.minByOrNull { scoreOf(it, line, endLine, simpleName) } ?: return null
        return buildFunctionIr(best, id, qualifiedName)
    }

    // Start line and trimmed first source line of the first node that declares
    // the given name and refers to the given member, when one can be found.
    fun findDefinition(name: String, qualifiedName: String): Pair<Int, String>? {
        // Takes the first node in tree order. An empty name matches only nodes without a
        // name-bearing ancestor.
        val node = tree.root().nodes().firstOrNull { n ->
            val ownerNode = n.ancestors().firstOrNull { rules.nameBearingTypes().contains(it.type()) }
            val nameMatches = if (name.isEmpty()) {
                 ownerNode == null
             } else {
                 ownerNode != null && rules.typeName(ownerNode, tree) == name
             }
             if (!nameMatches) return@firstOrNull false
             
             val functions = n.ancestors().filter { rules.functionTypes().contains(it.type()) }.toList()
             // A node outside any function matches through its references. Otherwise it
             // matches only as a named parameter property or this-assignment whose single function
             // is a constructor.
             if (functions.isEmpty()) {
                 rules.declaredNames(n, tree).contains(qualifiedName)
             } else {
                 name.isNotEmpty() && functions.size == 1 && isConstructor(functions[0]) && isParameterPropertyNamed(n, qualifiedName)
             }
         } ?: return null
        return node.startLine() to tree.textOf(node).lines().first().trim()
    }

    // Trimmed source text of one line, empty when out of range.
    fun lineText(line: Int): String = lines.getOrNull(line - 1).orEmpty().trim()

    /**
     * Without a name-bearing ancestor the owner name is null and the field names are empty.
     */
    fun buildFunctionIr(node: SyntaxNode, id: String, qualifiedName: String): FunctionIr {
        val ownerNode = node.ancestors().firstOrNull {
            rules.nameBearingTypes().contains(it.type())
        }
        val ownerName = ownerNode?.let { rules.typeName(it, tree) }
        val fieldNames = ownerNode?.let { rules.fieldNames(it, tree) } ?: emptySet()
        return FunctionIrBuilder(rules, tree, ownerName, fieldNames).build(node, id, qualifiedName, file)
    }

    private fun declaratorLine(node: SyntaxNode): Int? =
        node.parent()?.takeIf { it.type() == "variable_declarator" }?.startLine()

    // Lower means a closer match to the end line, then to the name, then to the start line.
    private fun scoreOf(node: SyntaxNode, line: Int, endLine: Int, simpleName: String): Int {
        // An empty simple name counts as a mismatch for every candidate.
        val nameMismatch = if (simpleName.isNotEmpty() && nodeName(node) == simpleName) 0 else 1
        val declLine = declaratorLine(node)
        val lineDistance = if (node.startLine() == line || (declLine != null && declLine == line)) {
            0
        } else {
            kotlin.math.abs(node.startLine() - line)
        }
        // End distance dominates. An end off by 1, with a matching name and a start 2 lines off,
        // scores 10,002, above an exact end with a wrong name at 100.
        return kotlin.math.abs(node.endLine() - endLine) * 10_000 + nameMismatch * 100 + lineDistance
    }

    fun nodeName(node: SyntaxNode): String? {
        val nameNode = node.child("name") ?: node.children().firstOrNull {
            it.type() == "simple_identifier" || it.type() == "property_identifier" || it.type() == "identifier"
        }
        if (nameNode != null) return tree.textOf(nameNode)
        
        val declarator = node.parent()?.takeIf { it.type() == "variable_declarator" }
        val declaratorName = declarator?.child("name")
        return declaratorName?.let { tree.textOf(it) }
    }

    private fun isConstructor(node: SyntaxNode): Boolean {
        if (node.type() == "method_definition") {
            val name = node.child("name")?.let { tree.textOf(it) }
            if (name == "constructor") return true
        }
        return false
    }

    private fun isParameterPropertyNamed(node: SyntaxNode, name: String): Boolean {
        // A parameter counts only with an accessibility modifier or readonly.
        if (node.type() in setOf("required_parameter", "optional_parameter")) {
            if (node.children().any { it.type() == "accessibility_modifier" || it.type() == "readonly" }) {
                val pattern = node.child("pattern") ?: node.children().firstOrNull { it.type() !in setOf("accessibility_modifier", "override_modifier", "readonly") }
                if (pattern != null && tree.textOf(pattern) == name) return true
            }
        }
        // Also matches the left side of an assignment to this.<name>.
        if (node.type() == "member_expression") {
            val obj = node.child("object")
            if (obj?.type() == "this") {
                val parent = node.parent()
                if (parent?.type() == "assignment_expression" && node.fieldName() == "left") {
                    val property = node.child("property")?.let { tree.textOf(it) }
                    if (property == name) return true
                }
            }
        }
        return false
    }
}
