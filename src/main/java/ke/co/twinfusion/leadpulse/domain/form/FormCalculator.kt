/*
 * Computes calculated form fields by parsing each formula with a small recursive-descent parser
 * that evaluates as it reads, yielding JSON scalars rather than a syntax tree. recompute runs
 * evaluate over the schema's calculated fields and writes results into a working copy, so later
 * formulas see earlier results. The Parser keeps one cursor that every grammar method advances:
 * expression calls term, term calls factor, and factor recurses into expression for parentheses
 * and function arguments. A thrown exception or leftover text makes the result JsonNull.
 */
package ke.co.twinfusion.leadpulse.domain.form

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Evaluates `calculated` field values from their formulas.
 *
 * Grammar handled: `{fieldKey}` field references; `+ - * /` with the standard precedence and
 * parentheses; string literals in `'…'` or `"…"`; and the functions `sum, max, min, round,
 * abs, concat`. Unknown function names evaluate to null.
 *
 * The computed value is returned so the caller can both display it and use it elsewhere.
 */
object FormCalculator {

    /**
     * Recompute every calculated field in [schema] against the current [values], running two
     * passes so a calculated field that references another calculated field settles.
     */
    fun recompute(
        schema: FormSchema,
        values: Map<String, JsonElement>,
    ): Map<String, JsonElement> {
        // Field order in the schema decides evaluation order within each pass.
        val calculated = schema.fields.filter { it.type == "calculated" }
        if (calculated.isEmpty()) return values
        val working = values.toMutableMap()
        var changed = false
        // On the second pass, a formula that references a calculated field listed after it sees
        // that field's freshly computed value.
        repeat(2) {
            for (field in calculated) {
                val formula = field.propString("formula").orEmpty()
                val next = if (formula.isBlank()) JsonNull else evaluate(formula, working)
                // Only a real difference sets changed, so when nothing moves the caller gets back
                // its own map instead of the copy.
                if (working[field.key] != next) {
                    working[field.key] = next
                    changed = true
                }
            }
        }
        return if (changed) working else values
    }

    /** Evaluate a single [formula] against [values], returning a JSON scalar (or null). */
    fun evaluate(formula: String, values: Map<String, JsonElement>): JsonElement =
        runCatching { Parser(formula, values).parse() }.getOrDefault(JsonNull)

    /** Recursive‑descent parser for the formula grammar. */
    private class Parser(private val src: String, private val values: Map<String, JsonElement>) {
        // A single cursor shared by all grammar methods; each consumes characters by advancing it,
        // so a Parser instance is good for one parse only.
        private var pos = 0

        fun parse(): JsonElement {
            val result = expression()
            skipSpace()
            // For example, "1 + 2 )" stops at the stray ')' and the whole formula yields null.
            if (pos < src.length) return JsonNull // trailing garbage -> treat as failure
            return result
        }

        // expression := term { (+|-) term }
        private fun expression(): JsonElement {
            // Looping rather than recursing keeps operators left-associative: "10 - 3 - 2" gives
            // 5.0.
            var lhs = term()
            while (true) {
                skipSpace()
                val op = peek() ?: break
                if (op != '+' && op != '-') break
                pos++
                val rhs = term()
                lhs = applyArithmetic(lhs, op, rhs)
            }
            return lhs
        }

        // term := factor { (*|/) factor }
        private fun term(): JsonElement {
            var lhs = factor()
            while (true) {
                skipSpace()
                val op = peek() ?: break
                if (op != '*' && op != '/') break
                pos++
                val rhs = factor()
                // Operands that FormJson.double cannot turn into a number count as 0.0.
                val a = FormJson.double(lhs) ?: 0.0
                val b = FormJson.double(rhs) ?: 0.0
                // A zero divisor returns JsonNull instead of infinity, e.g. "{a} / 0".
                lhs = when (op) {
                    '/' -> if (b == 0.0) JsonNull else JsonPrimitive(a / b)
                    else -> JsonPrimitive(a * b)
                }
            }
            return lhs
        }

        // factor := '(' expression ')' | '{ref}' | string | number | '-' factor | func '(' args ')'
        private fun factor(): JsonElement {
            skipSpace()
            val ch = peek() ?: return JsonNull
            return when {
                ch == '(' -> {
                    pos++
                    val inner = expression()
                    skipSpace()
                    // A missing closing parenthesis is tolerated, so "(1 + 2" still gives 3.0.
                    if (peek() == ')') pos++
                    inner
                }
                ch == '{' -> reference()
                ch == '\'' || ch == '"' -> quoted(ch)
                // Unary minus binds tighter than * and /, so "-2 * 3" is (-2) * 3 = -6.0, and
                // "--2" gives 2.0.
                ch == '-' -> {
                    pos++
                    val inner = factor()
                    JsonPrimitive(-(FormJson.double(inner) ?: 0.0))
                }
                ch.isDigit() || ch == '.' -> number()
                ch.isLetter() || ch == '_' -> identifier()
                else -> {
                    // An unexpected character is skipped and yields null, which then counts as 0.0
                    // in arithmetic: "2 + @" gives 2.0.
                    pos++
                    JsonNull
                }
            }
        }

        private fun reference(): JsonElement {
            pos++ // '{'
            val start = pos
            // The key runs to the next '}' or, if none, to the end of the formula, and is trimmed,
            // so "{ age }" reads key "age".
            while (pos < src.length && src[pos] != '}') pos++
            val key = src.substring(start, pos).trim()
            if (pos < src.length) pos++ // '}'
            return values[key] ?: JsonNull
        }

        private fun quoted(quote: Char): JsonElement {
            pos++ // opening quote
            val start = pos
            // There are no escape sequences; the string ends at the next matching quote or at the
            // end of the formula.
            while (pos < src.length && src[pos] != quote) pos++
            val str = src.substring(start, pos)
            if (pos < src.length) pos++ // closing quote
            return JsonPrimitive(str)
        }

        private fun number(): JsonElement {
            val start = pos
            while (pos < src.length && (src[pos].isDigit() || src[pos] == '.')) pos++
            return JsonPrimitive(src.substring(start, pos).toDoubleOrNull() ?: 0.0)
        }

        private fun identifier(): JsonElement {
            val start = pos
            // Names may contain digits and underscores after the first letter or underscore.
            while (pos < src.length && (src[pos].isLetterOrDigit() || src[pos] == '_')) pos++
            val name = src.substring(start, pos)
            skipSpace()
            if (peek() != '(') {
                // Bare identifier — look it up as a field key.
                return values[name] ?: JsonNull
            }
            pos++ // '('
            val args = ArrayList<JsonElement>()
            skipSpace()
            if (peek() != ')') {
                // Each argument is a full expression separated by commas, so "sum({a} * 2, 3)"
                // works; "sum()" passes no arguments and gives 0.0.
                while (true) {
                    args.add(expression())
                    skipSpace()
                    if (peek() == ',') {
                        pos++
                        continue
                    }
                    break
                }
            }
            skipSpace()
            if (peek() == ')') pos++
            return applyFunction(name.lowercase(), args)
        }

        // Function names arrive lowercased, so "SUM(1, 2)" gives 3.0. sum counts non-numbers as
        // 0.0, while max and min skip them and return null when no number remains. round uses
        // Math.round, which rounds halves upward: round(2.5) is 3.0 and round(-2.5) is -2.0.
        private fun applyFunction(name: String, args: List<JsonElement>): JsonElement =
            when (name) {
                "sum" -> JsonPrimitive(args.sumOf { FormJson.double(it) ?: 0.0 })
                "max" -> args.mapNotNull { FormJson.double(it) }.maxOrNull()?.let { JsonPrimitive(it) } ?: JsonNull
                "min" -> args.mapNotNull { FormJson.double(it) }.minOrNull()?.let { JsonPrimitive(it) } ?: JsonNull
                "round" -> FormJson.double(args.firstOrNull())
                    ?.let { JsonPrimitive(java.lang.Math.round(it).toDouble()) } ?: JsonNull
                "abs" -> FormJson.double(args.firstOrNull())?.let { JsonPrimitive(Math.abs(it)) } ?: JsonNull
                "concat" -> JsonPrimitive(args.joinToString("") { FormJson.display(it) })
                else -> JsonNull
            }

        // Always yields a number, so joining text must go through concat rather than '+'.
        private fun applyArithmetic(lhs: JsonElement, op: Char, rhs: JsonElement): JsonElement {
            val a = FormJson.double(lhs) ?: 0.0
            val b = FormJson.double(rhs) ?: 0.0
            return JsonPrimitive(if (op == '+') a + b else a - b)
        }

        // Returns null at the end of input, which lets the operator loops stop with ?: break.
        private fun peek(): Char? = if (pos < src.length) src[pos] else null

        private fun skipSpace() {
            while (pos < src.length && src[pos].isWhitespace()) pos++
        }
    }
}
