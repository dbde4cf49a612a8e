/*
 * Maps JavaScript and TypeScript syntax nodes, chosen by their type strings, onto the Shape
 * statements and Expr expressions of a data-flow model, and reports which names functions,
 * declarations, classes and catch clauses bind. buildShape and buildExpr classify one node at a
 * time and return child SyntaxNodes inside the Shape or Expr, so going further down the tree is
 * left to whoever consumes them. patternNames and patternDefaults walk destructuring patterns and
 * are shared by parameter extraction, declarations, for-in/of loops, catch clauses and field
 * discovery. The object keeps only fixed sets of type names, so its methods can be called in any
 * order.
 */
package app.flow

import com.altatix.dataflow.cfg.Expr
import com.altatix.dataflow.cfg.Shape

object JsFlowAnalyzer : LanguageRules {

  /**
   * Node types treated as function boundaries; the expression forms among them also become
   * Expr.Lambda in buildExpr, while function_declaration and generator_function_declaration become
   * Shape.Nothing in buildShape.
   */
  override fun functionTypes(): Set<String> = setOf(
    "function_declaration",
    "generator_function_declaration",
    "generator_function",
    "method_definition",
    "arrow_function",
    "function_expression",
    "function",
  )

  /**
   * Class-like node types, reported as the name-bearing types.
   */
  private val classTypes = setOf(
    "class_declaration",
    "abstract_class_declaration",
    "class",
  )

  override fun nameBearingTypes(): Set<String> = classTypes

  // Literal, comment and type-only node types: treated as constants in buildExpr and
  // dropped from the children of wrapper expressions.
  private val leafTypes = setOf(
    "number", "string", "string_fragment", "true", "false",
    "null", "undefined", "regex",
    "comment",
    "property_identifier",
    "type_annotation", "type_arguments", "type_parameters",
    "predefined_type", "type_identifier", "private_property_identifier",
    "nested_type_identifier", "generic_type", "type_query",
    "union_type", "intersection_type", "object_type",
    "array_type", "tuple_type", "function_type",
    "statement_identifier", "escape_sequence",
    "hash_bang_line",
    "import", "super",
  )

  /**
   * Keeps only the first name of each parameter's list, so a destructured parameter `{a, b}`
   * contributes just `a`.
   */
  override fun extractNames(node: SyntaxNode, text: SourceText): List<String> =
    extractNameLists(node, text).mapNotNull { it.firstOrNull() }

  override fun extractNameLists(node: SyntaxNode, text: SourceText): List<List<String>> {
    // A node with a single `parameter` field yields at most one list, and none when that pattern
    // binds no names.
    val param = node.field("parameter")
    if (param != null) return listOf(patternNames(param, text)).filter { it.isNotEmpty() }
    // With no `parameters` field there is nothing to extract; trivia children are skipped before
    // each parameter is examined.
    val params = node.field("parameters")?.children()?.filter { !it.isTrivia() } ?: return emptyList()
    // The binding is the `pattern` field, else the first child that is not an accessibility or
    // override modifier, else the parameter itself. For `private x: T` without a pattern field,
    // the modifier is skipped and `x` is reached.
    return params.mapNotNull { p ->
      val target = p.field("pattern")
        ?: p.children().firstOrNull { it.type() != "accessibility_modifier" && it.type() != "override_modifier" }
        ?: p
      // Parameters that bind nothing are dropped, so list positions need not match parameter
      // positions.
      patternNames(target, text).ifEmpty { null }
    }
  }

  /**
   * The Boolean is true when the body is not a statement_block, as with the expression body of `x
   * => x + 1`; null means the node has no `body` field.
   */
  override fun functionBody(node: SyntaxNode, text: SourceText): Pair<SyntaxNode, Boolean>? {
    val body = node.field("body") ?: return null
    return body to (body.type() != "statement_block")
  }

  /**
   * Null when the node has no `name` field.
   */
  override fun typeName(node: SyntaxNode, text: SourceText): String? =
    node.field("name")?.let { text.textOf(it) }

  // TypeScript parameter properties: constructor(private x: T, public y: U) { this.x = x }
  // Each param with accessibility_modifier or readonly is declared as a field.
  // Also catches this.field = value patterns in constructor body.
  override fun fieldNames(node: SyntaxNode, text: SourceText): Set<String> {
    val result = mutableSetOf<String>()
    // A class without a `body` field yields an empty set.
    val body = node.field("body") ?: return result
    for (member in body.children()) {
      when (member.type()) {
        "method_definition" -> {
          val name = member.field("name")?.let { text.textOf(it) }
          // Only the constructor is scanned, for parameter properties and `this.x = ...`
          // assignments; assignments to `this` in other methods add no fields.
          if (name == "constructor") {
            val params = member.field("parameters")?.children() ?: emptyList()
            // A parameter counts when a direct child is an accessibility modifier or `readonly`,
            // as in `constructor(readonly id: string)`.
            params.filter { p ->
              p.children().any { it.type() == "accessibility_modifier" || it.type() == "readonly" }
            }.forEach { p ->
              val target = p.field("pattern") ?: p
              // take(1) means a destructured parameter property adds only its first bound name.
              result.addAll(patternNames(target, text).take(1))
            }
            // Every node returned by nodes() that is the left side of a plain `this.prop = value`
            // contributes `prop`; `this.count += 1` is an augmented_assignment_expression and adds
            // nothing.
            member.nodes().filter { isThisFieldAssignment(it) }.forEach { assign ->
              assign.field("property")?.let { result.add(text.textOf(it)) }
            }
          }
        }
        "public_field_definition", "field_definition" -> {
          (member.field("name") ?: member.field("property"))?.let { result.add(text.textOf(it)) }
        }
      }
    }
    return result
  }

  /**
   * All four checks must hold. `y = this.x` fails because the member sits in the `right` field,
   * and a bare `this.x` read fails because its parent is not an assignment.
   */
  private fun isThisFieldAssignment(node: SyntaxNode): Boolean =
    node.type() == "member_expression" &&
      node.field("object")?.type() == "this" &&
      node.parent()?.type() == "assignment_expression" &&
      node.fieldName() == "left"

  /**
   * Declarations of functions, classes, types and imports become Nothing here; any type not listed
   * falls through to an Expression wrapping the whole node.
   */
  override fun buildShape(node: SyntaxNode, text: SourceText): Shape = when (node.type()) {
    "program", "statement_block", "class_static_block" ->
      Shape.Block(node.children())

    "expression_statement" -> {
      // A statement with only trivia children has nothing to evaluate.
      val first = node.children().firstOrNull { !it.isTrivia() }
      if (first != null) Shape.Expression(first) else Shape.Nothing
    }

    "return_statement" ->
      Shape.Return(node.children().firstOrNull { !it.isTrivia() })

    "if_statement" -> {
      val condition = node.field("condition")
      val consequence = node.field("consequence") // statement_block → Block
      // An else clause with no non-trivia child is itself used as the alternative.
      val alternative = node.field("alternative")?.let { alt ->
        // else_clause wraps the statement: take its first non-extra child
        alt.children().firstOrNull { !it.isTrivia() } ?: alt
      }
      Shape.If(condition, consequence, alternative)
    }

    "while_statement" ->
      Shape.Loop(emptyList(), node.field("condition"), emptyList(), null, node.field("body"), emptyList(), false)

    "do_statement" ->
      Shape.Loop(emptyList(), node.field("condition"), emptyList(), null, node.field("body"), emptyList(), true)

    "for_statement" -> {
      // `for (;;)` places an empty_statement in the initializer, which is dropped so the init list
      // is empty.
      val init = node.field("initializer")?.takeIf { it.type() != "empty_statement" }
      // The condition arrives wrapped in an expression_statement (`i < n;`) and is unwrapped to
      // its first non-trivia child; an empty_statement gives a null condition, so `for (;;)` has
      // none. Other node types are kept as they are.
      val cond = node.field("condition")?.let { c ->
        c.takeIf { it.type() != "empty_statement" }
          ?.let { inner -> inner.children().firstOrNull { !it.isTrivia() }?.takeIf { inner.type() == "expression_statement" } ?: inner }
      }
      val update = node.field("increment")
      // Loop arguments here are initializers, condition, bound names, iterable, body, updates and
      // a flag that is true only for do-while, whose body precedes its condition.
      Shape.Loop(listOfNotNull(init), cond, emptyList(), null, node.field("body"), listOfNotNull(update), false)
    }

    "for_in_statement" ->
      // `for (const key in obj)` and `for (const value of arr)` — both are for_in_statement.
      Shape.Loop(
        emptyList(), null,
        node.field("left")?.let { patternNames(it, text) } ?: emptyList(),
        node.field("right"), node.field("body"),
        emptyList(), false,
      )

    "variable_declaration", "lexical_declaration" -> {
      // `var x = a, y = b` — a single declarator becomes a Declare, several become a Block
      val declarators = node.children().filter { it.type() == "variable_declarator" }
      // `let x = 1` becomes one Declare of `[x]` with value `1`; `let x;` gives a null value, and
      // defaults come from patterns such as `{a = 2}`.
      if (declarators.size == 1) {
        val d = declarators[0]
        val target = d.field("name") ?: d
        Shape.Declare(patternNames(target, text), d.field("value"), patternDefaults(target))
      } else {
        // Several declarators are returned as a Block, so each one later reaches the
        // variable_declarator branch and becomes its own Declare.
        Shape.Block(declarators)
      }
    }

    "variable_declarator" -> {
      // Reached for the declarators of a multi-declarator Block.
      val name = node.field("name") ?: node
      Shape.Declare(patternNames(name, text), node.field("value"), patternDefaults(name))
    }

    "switch_statement" -> {
      // A default case has no `value` field, so its tests list is empty; a switch without a body
      // gives no cases.
      val cases = node.field("body")?.children()
        ?.filter { it.type() == "switch_case" || it.type() == "switch_default" }
        ?.map { case ->
          Shape.Case(
            tests = listOfNotNull(case.field("value")),
            body = case.fieldChildren("body"),
            isDefault = case.type() == "switch_default",
          )
        } ?: emptyList()
      // fallsThrough is fixed to true, so control runs from one case body into the next unless a
      // Jump leaves it.
      Shape.Switch(node.field("value"), cases, fallsThrough = true)
    }

    "try_statement" -> {
      val block = node.field("body")
      // At most one handler is produced; `catch {}` without a parameter gives a null name, and a
      // destructured parameter keeps only its first name.
      val catchNode = node.field("handler")?.let { h ->
        Shape.Catch(
          h.field("parameter")?.let { patternNames(it, text).firstOrNull() },
          h.field("body"),
        )
      }
      // The finally block is the finalizer's `body` field, or the finalizer node when that field
      // is absent.
      val finallyBlk = node.field("finalizer")?.let { f -> f.field("body") ?: f }
      Shape.Try(block, listOfNotNull(catchNode), finallyBlk)
    }

    "throw_statement" -> Shape.Throw(node.children().firstOrNull { !it.isTrivia() })
    "break_statement"    -> Shape.Jump(true,  node.field("label")?.let { text.textOf(it) })
    "continue_statement" -> Shape.Jump(false, node.field("label")?.let { text.textOf(it) })

    "labeled_statement" ->
      Shape.Labeled(node.field("label")?.let { text.textOf(it) } ?: "", node.field("body"))

    "enum_declaration", "interface_declaration", "type_alias_declaration",
    "function_declaration", "generator_function_declaration",
    "class_declaration", "import_statement", "empty_statement", "comment" ->
      Shape.Nothing

    "export_statement" -> {
      // The exported declaration is classified as if it were not exported, so exported functions
      // and classes still become Nothing; an export with no `declaration` field also yields
      // Nothing.
      val decl = node.field("declaration")
      if (decl != null) buildShape(decl, text)
      else Shape.Nothing
    }

    else -> Shape.Expression(node)
  }

  /**
   * Plain identifiers become Names and literal-like leaf types become Constants; unlisted types
   * become Other holding all their children, trivia included.
   */
  override fun buildExpr(node: SyntaxNode, text: SourceText): Expr = when (node.type()) {
    "identifier", "shorthand_property_identifier" -> Expr.Name(text.textOf(node))
    "this" -> Expr.This

    "member_expression" -> {
      val obj = node.field("object")
      val prop = node.field("property")
      // A static access `a.b` becomes Member(a, "b"); a node missing either field falls back to
      // Other.
      if (obj != null && prop != null) Expr.Member(obj, text.textOf(prop))
      else Expr.Other(node.children())
    }

    "subscript_expression" -> {
      // `a[i]` keeps the object node and the index node; a null index is passed through.
      val obj = node.field("object") ?: node.children().firstOrNull { !it.isTrivia() }
      if (obj != null) Expr.Index(obj, node.field("index"))
      else Expr.Other(node.children())
    }

    "call_expression" -> {
      // Every argument becomes a positional Arg with no name.
      val fn = node.field("function") ?: node.children().firstOrNull { !it.isTrivia() }
      val args = node.field("arguments")?.children().orEmpty()
        .filter { !it.isTrivia() }.map { Expr.Arg(null, it) }
      when {
        // `f(x)` is a Call named `f` with no receiver, and `obj.m(x)` a Call named `m` with
        // receiver `obj`. Callees such as `f()()` fall to Other with all children.
        fn?.type() == "identifier" -> Expr.Call(text.textOf(fn), null, args)
        fn?.type() == "member_expression" -> {
          val prop = fn.field("property")
          if (prop != null) Expr.Call(text.textOf(prop), fn.field("object"), args)
          else Expr.Other(node.children())
        }
        else -> Expr.Other(node.children())
      }
    }

    "new_expression" -> {
      // `new Foo(a)` is modelled as a Call named `Foo`, exactly like `Foo(a)`; other constructor
      // forms keep the constructor node and the arguments as Other.
      val ctor = node.field("constructor")
      val args = node.field("arguments")?.children().orEmpty().filter { !it.isTrivia() }.map { Expr.Arg(null, it) }
      when {
        ctor?.type() == "identifier" -> Expr.Call(text.textOf(ctor), null, args)
        ctor?.type() == "member_expression" -> {
          val prop = ctor.field("property")
          if (prop != null) Expr.Call(text.textOf(prop), ctor.field("object"), args)
          else Expr.Other(node.children())
        }
        else -> Expr.Other(listOfNotNull(ctor) + args.map { it.value })
      }
    }

    "assignment_expression" -> {
      val left = node.field("left")
      // compound distinguishes `x = v` from `x += v`, which also reads `x`.
      if (left != null) Expr.Assign(left, node.field("right"), compound = false) else Expr.Other(node.children())
    }
    "augmented_assignment_expression" -> {
      val left = node.field("left")
      if (left != null) Expr.Assign(left, node.field("right"), compound = true) else Expr.Other(node.children())
    }
    "update_expression" -> {
      val arg = node.field("argument")
      // `i++` and `--i` become Update on their operand.
      if (arg != null) Expr.Update(arg) else Expr.Other(node.children())
    }
    "ternary_expression" ->
      Expr.Choice(listOfNotNull(node.field("condition")), listOfNotNull(node.field("consequence"), node.field("alternative")))
    // && || ?? short-circuit
    "binary_expression" -> {
      val left  = node.field("left")
      val right = node.field("right")
      if (left != null && right != null) {
        // Worked example: for `a ?? b`, left ends at byte 1 and right starts at byte 5, so the
        // four bytes between decode to " ?? " and trim to "??", giving ShortCircuit.
        // coerceAtLeast(0) keeps the length from going negative.
        val bytes = text.bytes()
        // The operator is the text between the left operand's end and the right one's start,
        // decoded as UTF-8 and trimmed, and is compared against the three short-circuit operators.
        val opText = String(bytes, left.endByte, (right.startByte - left.endByte).coerceAtLeast(0), Charsets.UTF_8).trim()
        if (opText in listOf("&&", "||", "??")) Expr.ShortCircuit(left, right)
        else Expr.Other(node.children())
      } else Expr.Other(node.children())
    }

    "arrow_function", "function_expression", "function", "generator_function", "method_definition" ->
      Expr.Lambda(extractNameLists(node, text).flatten(), node.field("body"))

    "object_pattern", "array_pattern" ->
      Expr.Pattern(names = patternNames(node, text), defaults = patternDefaults(node))

    // `key: value` — only a computed key carries references
    "pair" -> {
      // Only a computed key `[k]: v` is kept beside the value; a plain key like `name: v`
      // contributes only `v`.
      val computedKey = node.field("key")?.takeIf { it.type() == "computed_property_name" }
      Expr.Other(listOfNotNull(computedKey, node.field("value")))
    }

    // `value as T`, `value satisfies T` — only the value (first non-extra child) is kept.
    "as_expression", "satisfies_expression" ->
      Expr.Other(listOfNotNull(node.children().firstOrNull { !it.isTrivia() }))

    // `<T>value` — the value is the body field or the last non-extra child.
    "type_assertion" ->
      Expr.Other(listOfNotNull(node.field("body") ?: node.children().lastOrNull { !it.isTrivia() }))

    "spread_element", "parenthesized_expression", "await_expression", "non_null_expression" ->
      Expr.Other(node.children().filter { it.type() !in leafTypes })

    // The first child is the attribute name
    "jsx_attribute" ->
      Expr.Other(node.children().drop(1))

    "jsx_opening_element", "jsx_self_closing_element" ->
      jsxElementCall(node, text)

    "jsx_closing_element" ->
      Expr.Constant

    else -> when {
      // Leaf types such as literals, comments and type syntax carry no references and become
      // Constant.
      node.type() in leafTypes ->
        Expr.Constant
      else ->
        Expr.Other(node.children())
    }
  }

  /**
   * Returns the names a node binds where it stands: catch parameters, single declarators,
   * for-in/of left sides and class fields; every other node type binds nothing here.
   */
  override fun declaredNames(node: SyntaxNode, text: SourceText): List<String> = when (node.type()) {
    // Names bound by the catch parameter.
    "catch_clause" ->
      node.field("parameter")?.let { patternNames(it, text) } ?: emptyList()

    "variable_declarator" ->
      patternNames(node.field("name") ?: node, text)

    // `for (const key in obj)` — names bound by the `left` side.
    "for_in_statement" ->
      node.field("left")?.let { patternNames(it, text) } ?: emptyList()

    // Class fields declare their own name.
    "public_field_definition", "field_definition" -> {
      // A field definition may name itself through `name` or `property`; with neither, the list is
      // empty.
      val name = node.field("name") ?: node.field("property")
      listOfNotNull(name?.let { text.textOf(it) })
    }

    else -> emptyList()
  }

  // Default-value expressions (`right` of assignment patterns) inside a binding pattern.
  private fun patternDefaults(node: SyntaxNode): List<SyntaxNode> = when (node.type()) {
    "array_pattern", "object_pattern", "rest_pattern" ->
      node.children().flatMap { patternDefaults(it) }

    "object_assignment_pattern", "assignment_pattern" ->
      listOfNotNull(node.field("right")) + (node.field("left")?.let { patternDefaults(it) } ?: emptyList())

    "pair_pattern" ->
      node.field("value")?.let { patternDefaults(it) } ?: emptyList()

    else -> emptyList()
  }

  // Names bound by a destructuring pattern, for Declare LHS and for-in/of left side.
  private fun patternNames(node: SyntaxNode, text: SourceText): List<String> = when (node.type()) {
    // identifier:                      regular binding
    // shorthand_property_identifier_pattern: destructuring shorthand
    "identifier", "shorthand_property_identifier_pattern" ->
      listOf(text.textOf(node))

    // {a, b}, [...] — all children are searched for bindings
    "object_pattern", "array_pattern", "rest_pattern" ->
      node.children().flatMap { patternNames(it, text) }

    // {a: b} — field("value") is the bound name
    "pair_pattern" ->
      node.field("value")?.let { patternNames(it, text) } ?: emptyList()

    // {a = 1} — only "left" is a binding
    "object_assignment_pattern", "assignment_pattern" ->
      node.field("left")?.let { patternNames(it, text) } ?: emptyList()

    // TypeScript parameter wrappers  — field("pattern") ?: first
    "required_parameter", "optional_parameter" -> {
      // A parameter wrapper's binding is its `pattern` field, else its first child.
      val inner = node.field("pattern") ?: node.children().firstOrNull()
      inner?.let { patternNames(it, text) } ?: emptyList()
    }

    // `variable_declaration` = var statement — same declarator structure as lexical_declaration.
    // for-in loops use for_in_statement (handled separately via patternNames(left)).
    "variable_declaration", "lexical_declaration" ->
      node.children().filter { it.type() == "variable_declarator" }.flatMap { d ->
        patternNames(d.field("name") ?: d, text)
      }

    else -> emptyList()
  }

  // A JSX element whose name starts with an upper-case letter is treated as a component call.
  private fun jsxElementCall(node: SyntaxNode, text: SourceText): Expr {
    // Attributes and embedded `{...}` expressions are gathered first, so every fallback still
    // keeps their references as Other children.
    val attrs = node.children().filter { it.type() == "jsx_attribute" || it.type() == "jsx_expression" }
    // An element without a `name` field returns Other of its attributes.
    val name = node.field("name") ?: return Expr.Other(attrs)
    // `<Ui.Button>` uses the property name `Button`; any other name type returns Other of the
    // attributes.
    val nameText = when (name.type()) {
      "identifier" -> text.textOf(name)
      "member_expression" -> name.field("property")?.let { text.textOf(it) }
      else -> null
    } ?: return Expr.Other(attrs)
    // A lower-case tag such as `<div>` is not a component, so only its attributes are kept.
    if (nameText.firstOrNull()?.isUpperCase() != true) return Expr.Other(attrs)
    // For a jsx_attribute the argument is the first non-trivia child after its name, and an
    // attribute with nothing after the name, such as `disabled`, gives no argument. A
    // jsx_expression is passed whole.
    val args = attrs.mapNotNull { attr ->
      when (attr.type()) {
        "jsx_attribute" ->
          attr.children().drop(1).firstOrNull { !it.isTrivia() }?.let { Expr.Arg(null, it) }
        else -> Expr.Arg(null, attr)
      }
    }
    // `<Button onClick={f} />` becomes a Call named `Button` with no receiver and one positional
    // argument.
    return Expr.Call(nameText, null, args)
  }
}
