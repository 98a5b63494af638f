/*
 * Holds a literal number as text and parses it again on every numeric evaluation. Formula text
 * drops a trailing ".0", while string evaluation returns the text exactly as stored.
 */
package com.garvalio.formula.token

import com.garvalio.data.GroupContext
import com.garvalio.formula.Equation
import com.garvalio.formula.FormulaTextHelper
import com.garvalio.formula.ValueKind
import com.garvalio.text.TextIndentKt.appendIndent

internal class LiteralValue(val value: String) : Token() {

    override fun dump(sb: StringBuilder, i: Int) {
        appendIndent(sb, "FLOAT= $value", i)
    }

    override fun getFirstValue(): String? = null

    override fun isText(): Boolean = false

    override fun insert(inserter: FormulaTextHelper, equation: Equation, isDirty: Boolean, type: ValueKind) {
        inserter.insertString(equation, getStringValue(), type)
    }

    override fun simplify(): Token {
        return this
    }

    /**
     * A parse failure is rethrown as ArithmeticException, so callers handle a single exception
     * type.
     */
    override fun evaluate(group: GroupContext, tokenCaller: TokenCaller): Double {
        try {
            return value.toDouble()
        } catch (e: NumberFormatException) {
            throw ArithmeticException("Unable to parse $value")
        }
    }

    /**
     * Nonzero values are true. "0" and "-0" both count as false, because -0.0 equals 0.0.
     */
    @Throws(ArithmeticException::class)
    override fun isTrue(group: GroupContext, tokenCaller: TokenCaller): Boolean =
        evaluate(group, tokenCaller) != 0.0

    @Throws(ArithmeticException::class)
    override fun evaluateString(group: GroupContext, tokenCaller: TokenCaller): String  =
        value

    /**
     * "5.0" becomes "5", while "2.50" is left unchanged.
     */
    private fun getStringValue(): String {
        return if (value.endsWith(".0")) value.substring(0, value.length - 2) else value
    }
}
