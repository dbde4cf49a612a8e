package app.flow

import com.altatix.dataflow.cfg.Expr
import com.altatix.dataflow.cfg.Shape

/**
 * [LanguageRules] for Kotlin syntax trees.
 */
object KotlinTreeAnalyzer : LanguageRules {
    private val functionTypes = setOf(
        "function_declaration",
        "secondary_constructor",
        "anonymous_function"
    )
    private val classTypes = setOf(
        "class_declaration",
        "object_declaration",
        "companion_object"
    )
    private val blockTypes = setOf(
        "statements",
        "control_structure_body",
        "block",
        "function_body"
    )
    /**
     * Modifiers and annotations are grouped with type nodes so value and iterable picking skips
     * them.
     */
    private val typeNodeTypes = setOf(
        "user_type",
        "nullable_type",
        "type_identifier",
        "function_type",
        "type_arguments",
        "type_constraints",
        "type_parameters",
        "modifiers",
        "annotation"
    )
    private val literalExprTypes = setOf(
        "integer_literal",
        "long_literal",
        "real_literal",
        "hex_literal",
        "bin_literal",
        "boolean_literal",
        "null_literal",
        "character_literal",
        "unsigned_literal",
        // Literal text of a string; a `$name` template segment is an interpolated_identifier instead.
        "string_content",
        // Comments and statement labels carry no value references.
        "line_comment",
        "multiline_comment",
        "label"
    )

    override fun functionTypes(): Set<String> = functionTypes

    override fun nameBearingTypes(): Set<String> = classTypes

    /**
     * Lambdas and object literals count as function nodes in addition to functionTypes and the
     * class-like types.
     */
    override fun isFunctionNode(node: SyntaxNode): Boolean =
        node.type() in functionTypes() || node.type() in nameBearingTypes() ||
            node.type() == "lambda_literal" || node.type() == "object_literal"

    /**
     * Only function_value_parameters are read, so class and lambda nodes yield an empty list;
     * order is kept, and parameters without an identifier are dropped.
     */
    override fun extractNames(node: SyntaxNode, source: SourceText): List<String> =
        node.child("function_value_parameters")?.children()
            ?.filter { it.type() == "parameter" }
            ?.mapNotNull { param -> param.child("simple_identifier")?.let { source.textOf(it) } }
            .orEmpty()

    override fun functionBody(node: SyntaxNode, source: SourceText): Pair<SyntaxNode, Boolean>? {
        // Bodyless members have no `function_body`; a secondary constructor delegates with `: this(...)`.
        val body = node.child("function_body", "block")
            ?: return node.child("constructor_delegation_call")?.let { it to false }
        // An empty body has nothing to hop onto, so the body itself is returned as a block.
        val first = body.children().firstOrNull { !it.isTrivia() } ?: return body to false
        // An expression body (`= expr`) parses as the value itself; a block body parses as
        // `statements` (or a bare `{`). Hop onto the value node only for the expression form.
        val isBlockBody = first.type() == "statements" || source.textOf(body).trimStart().startsWith("{")
        return if (isBlockBody) body to false else first to true
    }

    override fun typeName(node: SyntaxNode, source: SourceText): String? = when (node.type()) {
        // A companion object takes the name of the nearest class-like node around it.
        "companion_object" -> node.ancestors()
            .firstOrNull { it.type() in nameBearingTypes() }
            ?.let { typeName(it, source) }
        else -> node.child("type_identifier")?.let(source::textOf)
    }

    override fun fieldNames(node: SyntaxNode, source: SourceText): Set<String> {
        // A LinkedHashSet keeps declaration order and drops duplicates: constructor properties
        // first, then body properties, then companion members.
        val ids = LinkedHashSet<String>()
        // Properties come from `val`/`var` constructor parameters, `property_declaration` members
        // of the body, and the members of any companion object.
        node.child("primary_constructor")?.children().orEmpty().forEach { param ->
            if (param.type() == "class_parameter" && param.child("binding_pattern_kind") != null) {
                param.child("simple_identifier")?.let { ids.add(source.textOf(it)) }
            }
        }
        val body = node.child("class_body", "enum_class_body")
        body?.children().orEmpty()
            .filter { it.type() == "property_declaration" }
            .forEach { ids += variableNames(it, source) }
        // The recursion sees the companion's body, since a companion has no primary_constructor.
        body?.children().orEmpty()
            .filter { it.type() == "companion_object" }
            .forEach { ids += fieldNames(it, source) }
        return ids
    }

    override fun buildShape(node: SyntaxNode, source: SourceText): Shape {
        val type = node.type()
        return when {
            // Brace tokens are dropped and one `statements` level is flattened, so the block holds
            // the statements themselves.
            type in blockTypes -> Shape.Block(
                node.children()
                    .filterNot { it.type() == "{" || it.type() == "}" }
                    .flatMap { if (it.type() == "statements") it.children() else listOf(it) }
            )
            // The condition is the `condition` field, else the first non-trivia child; the branches
            // are the fields, else the `control_structure_body` children.
            type == "if_expression" -> Shape.If(
                node.field("condition") ?: node.children().firstOrNull { !it.isTrivia() },
                node.field("consequence") ?: ifBranches(node).getOrNull(0),
                node.field("alternative") ?: ifBranches(node).getOrNull(1)
            )
            type == "when_expression" -> {
                val subjectNode = node.child("when_subject")
                // A bound subject (`when (val x = f())`) names its variable.
                val binding = subjectNode?.children()
                    ?.firstOrNull { it.type() == "variable_declaration" }
                val bindingName = binding?.let { variableNames(it, source).firstOrNull() }
                // The matched expression is the subject's trailing non-type child (after any bound `val`).
                val subject = if (binding != null) {
                    // The assertion holds because a binding is only found among subjectNode's
                    // children, so a non-null binding implies a non-null subjectNode.
                    subjectNode!!.children().lastOrNull {
                        // Excluding the binding itself and type or annotation nodes leaves the
                        // value after `=`, e.g. f() in `when (val x = f())`.
                        it !== binding && !it.isTrivia() && it.type() !in typeNodeTypes
                    }
                } else {
                    // Without a binding the whole when_subject node is the subject; a subject-less
                    // `when` gives null here.
                    subjectNode
                }
                val entries = node.children().filter { it.type() == "when_entry" }
                Shape.Switch(
                    subject,
                    entries.map { entry ->
                        val labels = entry.children().filter { it.type() == "when_condition" }
                        // An entry with no when_condition is the `else` entry; the third argument
                        // is true exactly then.
                        Shape.Case(labels, entry.child("control_structure_body")?.let { listOf(it) }.orEmpty(), labels.isEmpty())
                    },
                    fallsThrough = false,
                    subjectVar = bindingName
                )
            }
            type == "for_statement" -> {
                // for (x in iterable) { }: the loop variables and the iterable.
                val header = node.children().firstOrNull {
                    it.type() == "variable_declaration" || it.type() == "multi_variable_declaration"
                }
                val names = header?.let { variableNames(it, source) }.orEmpty()
                // Skipping the header, body, type and label nodes leaves the iterable as the first
                // remaining child.
                val iterable = node.children().firstOrNull {
                    it !== header && !it.isTrivia() && it.type() != "control_structure_body" &&
                        it.type() !in typeNodeTypes && it.type() != "label"
                }
                // A for loop has no separate test, so the condition is null and the loop variables
                // carry the bindings.
                Shape.Loop(emptyList(), null, names, iterable, node.child("control_structure_body"), update = emptyList(), bodyFirst = false)
            }
            type == "while_statement" -> {
                // The condition is the first child that is neither trivia nor the body.
                val condition = node.children().firstOrNull { !it.isTrivia() && it.type() != "control_structure_body" }
                Shape.Loop(emptyList(), condition, emptyList(), null, node.child("control_structure_body"), update = emptyList(), bodyFirst = false)
            }
            type == "do_while_statement" -> {
                // do { body } while (condition): the condition is the last non-body child.
                val condition = node.children().lastOrNull { !it.isTrivia() && it.type() != "control_structure_body" }
                Shape.Loop(emptyList(), condition, emptyList(), null, node.child("control_structure_body"), update = emptyList(), bodyFirst = true)
            }
            type == "try_expression" -> {
                // Catch and finally children have their own types, so the first statements or
                // block child is the try body.
                val body = node.children().firstOrNull { it.type() == "statements" || it.type() == "block" }
                val catches = node.children().filter { it.type() == "catch_block" }.map { catchClause ->
                    Shape.Catch(catchClause.child("simple_identifier")?.let { source.textOf(it) }, catchClause.child("statements", "block"))
                }
                // Null when there is no finally; otherwise its inner block, falling back to the
                // finally_block node itself.
                val finallyNode = node.child("finally_block")?.let { it.child("statements", "block") ?: it }
                Shape.Try(body, catches, finallyNode)
            }
            type == "jump_expression" -> {
                val text = source.textOf(node).trimStart()
                // The '@' is stripped from both ends, so a `break@outer` label and a declared
                // `outer@` both give "outer".
                val labelName = node.child("label")
                    ?.let { source.textOf(it).trim().trimStart('@').trimEnd('@') }
                when {
                    text.startsWith("return") ->
                        Shape.Return(node.children().firstOrNull { it.type() != "label" && !it.isTrivia() })
                    text.startsWith("throw") -> Shape.Throw(node.children().firstOrNull { !it.isTrivia() })
                    text.startsWith("break") -> Shape.Jump(isBreak = true, label = labelName)
                    text.startsWith("continue") -> Shape.Jump(isBreak = false, label = labelName)
                    else -> Shape.Expression(node)
                }
            }
            // A declared label such as `loop@` is recorded as "loop".
            type == "label" -> Shape.LabelOnly(source.textOf(node).trim().trimEnd('@'))
            type == "property_declaration" -> Shape.Declare(variableNames(node, source), propertyInitializer(node, source))
            // Nested functions and classes are function nodes of their own (see isFunctionNode),
            // so the enclosing flow skips them.
            type in setOf(
                "class_declaration", "object_declaration", "function_declaration",
                "type_alias", "import_list", "package_header", "line_comment", "multiline_comment"
            ) -> Shape.Nothing
            else -> Shape.Expression(node)
        }
    }

    /**
     * The initializer of a `property_declaration`, or null when it has none: the delegate's first
     * non-trivia child, else the last code child, provided an `=` follows the variable declaration.
     */
    private fun propertyInitializer(node: SyntaxNode, source: SourceText): SyntaxNode? {
        // A delegate expression wins outright and returns before the `=` test applies.
        node.child("property_delegate")?.children()?.firstOrNull { !it.isTrivia() }?.let { return it }
        return node.children()
            .lastOrNull {
                // Only the final child can qualify, and declaration, modifier, type and accessor
                // nodes are never taken as the value.
                !it.isTrivia() &&
                    it.type() !in setOf(
                        "binding_pattern_kind", "variable_declaration", "multi_variable_declaration",
                        "modifiers", "property_delegate", "getter", "setter"
                    ) &&
                    it.type() !in typeNodeTypes && it.nextSibling() == null
            }
            ?.takeIf { hasInitializer(node, source) }
    }

    /**
     * Whether a property declaration has an initializer (`= <expr>`): the code after its last
     * variable declaration, to the property's end, with comments removed, starts with `=`.
     */
    private fun hasInitializer(node: SyntaxNode, source: SourceText): Boolean {
        val variableDecl = node.children().lastOrNull {
            it.type() == "variable_declaration" || it.type() == "multi_variable_declaration"
        } ?: return false
        val end = (node.endByte - variableDecl.endByte).coerceAtLeast(0)
        val between = String(source.bytes(), variableDecl.endByte, end, Charsets.UTF_8)
        return stripComments(between).startsWith("=")
    }

    /** Remove `/* ... */` and `// ...` comments so the `=` test sees only code. */
    private fun stripComments(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            when {
                // An unterminated block comment removes everything to the end of the text.
                i + 1 < text.length && text[i] == '/' && text[i + 1] == '*' -> {
                    val end = text.indexOf("*/", i + 2)
                    i = if (end < 0) text.length else end + 2
                }
                // A line comment is removed together with its newline.
                i + 1 < text.length && text[i] == '/' && text[i + 1] == '/' -> {
                    val end = text.indexOf('\n', i + 2)
                    i = if (end < 0) text.length else end + 1
                }
                else -> out.append(text[i++])
            }
        }
        return out.toString().trim()
    }

    override fun buildExpr(node: SyntaxNode, source: SourceText): Expr {
        val type = node.type()
        return when {
            type == "simple_identifier" -> Expr.Name(source.textOf(node))
            type == "this_expression" || type == "super_expression" -> Expr.This
            // Type and annotation positions are not value reads, so they count as constants like
            // literals.
            type in literalExprTypes || type in typeNodeTypes -> Expr.Constant
            // `if` / `when` are expressions; the condition is evaluated first, then exactly one branch runs.
            type == "if_expression" -> {
                val condition = node.field("condition") ?: node.children().firstOrNull { !it.isTrivia() }
                // A missing condition leaves the condition list empty; absent branches are left out.
                Expr.Choice(
                    conditions = listOfNotNull(condition),
                    arms = listOfNotNull(node.field("consequence"), node.field("alternative")).ifEmpty { ifBranches(node) }
                )
            }
            type == "when_expression" -> {
                val entries = node.children().filter { it.type() == "when_entry" }
                // The subject and every entry condition are listed as eager; only the entry bodies
                // are alternative branches.
                val eager = listOfNotNull(node.child("when_subject")) +
                    entries.flatMap { it.children().filter { c -> c.type() == "when_condition" } }
                Expr.Choice(
                    conditions = eager,
                    arms = entries.mapNotNull { it.child("control_structure_body") }
                )
            }
            // `a ?: b`, `a && b`, `a || b` short-circuit: a then maybe b.
            type == "elvis_expression" || type == "conjunction_expression" || type == "disjunction_expression" -> {
                val parts = node.children().filter { !it.isTrivia() }
                // Anything other than exactly two operands is kept opaque.
                if (parts.size == 2) Expr.ShortCircuit(parts[0], parts[1]) else Expr.Other(parts)
            }
            // `return expr`: an unlabeled value return. A labeled return (`return@label`) stays opaque.
            type == "jump_expression" -> {
                val text = source.textOf(node).trimStart()
                if (text.startsWith("return") && node.child("label") == null) {
                    Expr.Return(node.children().firstOrNull { it.type() != "label" && !it.isTrivia() })
                } else {
                    // throw, break, continue and labeled returns still read their operands.
                    Expr.Other(node.children().filter { it.type() != "label" && !it.isTrivia() })
                }
            }
            // `receiver.member`
            type == "navigation_expression" -> {
                val receiver = node.children().firstOrNull { !it.isTrivia() }
                val member = node.child("navigation_suffix")?.child("simple_identifier")?.let(source::textOf)
                // Without both a receiver and a member name, every child is read opaquely.
                if (receiver != null && member != null) Expr.Member(receiver, member) else Expr.Other(node.children())
            }
            // `receiver[index]`
            type == "indexing_expression" -> {
                val receiver = node.children().firstOrNull { !it.isTrivia() }
                if (receiver == null) {
                    Expr.Other(node.children())
                } else {
                    // The indexing_suffix may be absent, in which case the index is null.
                    Expr.Index(receiver, node.child("indexing_suffix"))
                }
            }
            type == "call_expression" -> callExpr(node, source)
            // `a op b`: a call of `op` on `a` with `b` as its argument.
            type == "infix_expression" -> {
                val parts = node.children().filter { !it.isTrivia() }
                // `a to b` becomes Call(name = "to", receiver = a, args = [b]); any other child
                // count or operator node stays opaque.
                if (parts.size == 3 && parts[1].type() == "simple_identifier") {
                    Expr.Call(
                        name = source.textOf(parts[1]),
                        receiver = parts[0],
                        args = listOf(Expr.Arg(null, parts[2])),
                    )
                } else Expr.Other(node.children())
            }
            // `a = b`, or a compound assignment when the operator between the parts is not `=`.
            type == "assignment" -> {
                val parts = node.children().filter { !it.isTrivia() }
                val target = parts.firstOrNull()
                val value = parts.getOrNull(1)
                if (target == null) Expr.Other(parts) else {
                    val opText = value?.let {
                        stripComments(String(source.bytes(), target.endByte, (it.startByte - target.endByte).coerceAtLeast(0), Charsets.UTF_8))
                    }
                    Expr.Assign(target, value, compound = opText != null && opText != "=")
                }
            }
            // `++x` / `--x` update the operand; any other prefix operator only reads it.
            type == "prefix_expression" -> {
                val text = source.textOf(node).trim()
                val operand = node.children().firstOrNull { !it.isTrivia() }
                if (operand != null && (text.startsWith("++") || text.startsWith("--"))) {
                    Expr.Update(operand)
                } else Expr.Other(node.children())
            }
            // `x++` / `x--` update the operand; any other postfix operator only reads it.
            type == "postfix_expression" -> {
                val text = source.textOf(node).trim()
                val operand = node.children().firstOrNull { !it.isTrivia() }
                if (operand != null && (text.endsWith("++") || text.endsWith("--"))) {
                    Expr.Update(operand)
                } else Expr.Other(node.children())
            }
            // A lambda's declared parameter names, or the implicit `it`.
            type == "lambda_literal" -> {
                // Destructured parameters `{ (a, b) -> }` contribute a and b through their
                // variable_declaration parents; distinct removes repeats.
                val parameters = node.child("lambda_parameters")?.let { params ->
                    params.nodes()
                        .filter { isLambdaParameter(it) }
                        .map(source::textOf)
                        .distinct()
                        .toList()
                } ?: listOf("it")
                Expr.Lambda(parameters, node.child("statements"))
            }
            // `fun (x: Int) { ... }`: parameters and body.
            type == "anonymous_function" -> {
                Expr.Lambda(extractNames(node, source), node.child("function_body"))
            }
            // The name path (property / call / index chain).
            type == "directly_assignable_expression" -> {
                val parts = node.children().filter { !it.isTrivia() }
                when {
                    // An empty target references nothing.
                    parts.isEmpty() -> Expr.Constant
                    parts.size == 1 ->
                        buildExpr(parts.first(), source)
                    parts.size == 2 -> {
                        val suffix = parts[1]
                        val member = suffix.takeIf { it.type() == "navigation_suffix" }
                            ?.child("simple_identifier")?.let(source::textOf)
                        when {
                            member != null -> Expr.Member(parts[0], member)
                            suffix.type() == "indexing_suffix" -> Expr.Index(parts[0], suffix)
                            else -> Expr.Other(parts)
                        }
                    }
                    else -> {
                        // Three or more parts form a chain, e.g. `a.b[0]` gives Chain(a,
                        // [Member("b"), Index]); unrecognised suffix types are dropped.
                        val suffixes = parts.drop(1).mapNotNull { suffix ->
                            when (suffix.type()) {
                                "call_suffix" -> Expr.Suffix.Call(valueArguments(suffix, source))
                                "indexing_suffix" -> Expr.Suffix.Index(suffix)
                                "navigation_suffix" -> suffix.child("simple_identifier")?.let { Expr.Suffix.Member(source.textOf(it)) }
                                else -> null
                            }
                        }
                        // If every suffix was dropped, the parts are read opaquely rather than
                        // building an empty chain.
                        if (suffixes.isEmpty()) Expr.Other(parts)
                        else Expr.Chain(parts[0], suffixes)
                    }
                }
            }
            // A `$name` chunk inside a string template reads that name.
            type == "interpolated_identifier" -> Expr.Name(source.textOf(node).trimStart('$'))
            // Only the argument's value is read; a `name =` prefix contributes no reference.
            type == "value_argument" -> Expr.Other(listOfNotNull(node.children().lastOrNull { !it.isTrivia() }))
            // Suffixes on their own contribute no reference.
            type == "navigation_suffix" || type == "call_suffix" -> Expr.Constant
            else -> Expr.Other(node.children())
        }
    }

    /** The `control_structure_body` children of an `if_expression`: its then and else branches. */
    private fun ifBranches(node: SyntaxNode): List<SyntaxNode> = node.children().filter { it.type() == "control_structure_body" }

    /** The `value_argument`s of a `call_suffix` (named where written `name = value`), plus a trailing lambda. */
    private fun valueArguments(callSuffix: SyntaxNode?, source: SourceText): List<Expr.Arg> {
        val argList = callSuffix?.child("value_arguments")
        val positional = argList?.children().orEmpty()
            .filter { it.type() == "value_argument" }
            .mapNotNull { arg ->
                val parts = arg.children().filter { !it.isTrivia() }
                // The value is the last non-trivia child; a leading identifier followed by `=` is its name.
                val value = parts.lastOrNull() ?: return@mapNotNull null
                val isNamed = parts.size >= 2 && parts[0].type() == "simple_identifier" &&
                    stripComments(String(
                        source.bytes(), parts[0].endByte,
                        (parts[1].startByte - parts[0].endByte).coerceAtLeast(0), Charsets.UTF_8
                    )) == "="
                Expr.Arg(if (isNamed) source.textOf(parts[0]) else null, value)
            }
        // `foo { ... }`: the lambda is attached to the call suffix outside its value_arguments;
        // it becomes a trailing positional argument.
        val trailing = callSuffix?.child("annotated_lambda")?.child("lambda_literal")
        // `foo(1) { }` gives [1, lambda], with the lambda always last.
        return positional + listOfNotNull(trailing?.let { Expr.Arg(null, it) })
    }

    private fun callExpr(node: SyntaxNode, source: SourceText): Expr {
        // A call with no callee node is read opaquely.
        val callee = node.children().firstOrNull { !it.isTrivia() } ?: return Expr.Other(node.children())
        // A missing call_suffix gives an empty argument list.
        val args = valueArguments(node.child("call_suffix"), source)
        val argValues = args.map { it.value }
        return when {
            // A bare name call `f(x)`.
            callee.type() == "simple_identifier" -> Expr.Call(source.textOf(callee), receiver = null, args = args)
            // `receiver.method(args)`.
            callee.type() == "navigation_expression" -> {
                val receiver = callee.children().firstOrNull { !it.isTrivia() }
                val method = callee.child("navigation_suffix")?.child("simple_identifier")?.let(source::textOf)
                if (receiver != null && method != null)
                    Expr.Call(method, receiver = receiver, args = args)
                else Expr.Other(listOf(callee) + argValues)
            }
            // Anything else (`f<T>(x)`, `(expr)(x)`): no method name - read every part.
            else -> Expr.Other(listOf(callee) + argValues)
        }
    }
    /**
     * The names a declaring node introduces; a class_parameter counts only with `val`/`var`.
     */
    override fun declaredNames(node: SyntaxNode, source: SourceText): List<String> = when (node.type()) {
        "class_parameter" ->
            if (node.child("binding_pattern_kind") != null)
                listOfNotNull(node.child("simple_identifier")?.let(source::textOf))
            else
                emptyList()
        "when_subject" ->
            node.children()
                .filter { it.type() == "variable_declaration" }
                .flatMap { variableNames(it, source) }
        "catch_block" ->
            listOfNotNull(node.child("simple_identifier")?.let(source::textOf))
        "for_statement" -> {
            val header = node.children().firstOrNull {
                it.type() == "variable_declaration" || it.type() == "multi_variable_declaration"
            }
            header?.let { variableNames(it, source) }.orEmpty()
        }
        "property_declaration" -> variableNames(node, source)
        else -> emptyList()
    }

    /** Variable names bound by a `variable_declaration` or `multi_variable_declaration` node. */
    private fun variableNames(node: SyntaxNode, source: SourceText): List<String> = when (node.type()) {
        "variable_declaration" -> listOfNotNull(node.child("simple_identifier")?.let(source::textOf))
        "multi_variable_declaration" -> node.children()
            .filter { it.type() == "variable_declaration" }
            .flatMap { variableNames(it, source) }
        else -> node.children()
            .filter { it.type() == "variable_declaration" || it.type() == "multi_variable_declaration" }
            .flatMap { variableNames(it, source) }
    }

    /** Whether a simple identifier sits directly under a variable declaration or lambda parameter node. */
    private fun isLambdaParameter(node: SyntaxNode): Boolean {
        // Type names parse as type_identifier, so `x: Int` yields only x.
        if (node.type() != "simple_identifier") return false
        val bindingContainers = setOf("variable_declaration", "lambda_parameters", "lambda_parameter")
        // Only a direct parent is checked, so identifiers deeper inside a default value or type
        // are not counted.
        return node.parent()?.type()?.let { parentType -> parentType in bindingContainers } == true
    }
}
