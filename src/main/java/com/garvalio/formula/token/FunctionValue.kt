/*
 * Computes one formula function call, either as a number through evaluate or as text through
 * evaluateString, and each of the two dispatches on the command. Arguments are fetched by position
 * through argumentAt, which simplifies them and throws ArithmeticException when one is absent, so
 * argument errors reach callers as that exception. The date and time branches reuse a cached
 * calendar and Time object, and each branch sets them before reading from them. insert writes the
 * call back as formula text, and dump prints it as an indented tree.
 */
package com.garvalio.formula.token

import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.Time
import com.garvalio.common.GeoHash
import com.garvalio.common.MathCommand
import com.garvalio.data.GroupContext
import com.garvalio.entry.DbFormat
import com.garvalio.entry.format.EntryFormat
import com.garvalio.formula.Equation
import com.garvalio.formula.FormulaTextHelper
import com.garvalio.formula.ValueKind
import com.garvalio.text.TextIndentKt.appendIndent
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.E
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * valueType is the declared result kind and decides isText. command is the function to run, and
 * arguments holds one token list per parameter in call order.
 */
internal class FunctionValue(private var command: MathCommand, private val arguments: List<ListToken>?, private val valueType: ValueKind) : Token() {

    /**
     * Reused across evaluations so repeated calls don't allocate. Each date branch overwrites it,
     * so no value carries meaning from one call to the next.
     */
    private var calendar: GregorianCalendar? = null
    private var time: Time? = null

    /**
     * Each argument is written with the type resolved for its position, and the closing ')' is
     * written after the last one. Commands without arguments emit only the function itself.
     */
    override fun insert(inserter: FormulaTextHelper, equation: Equation, nested: Boolean, type: ValueKind) {
        val returnType = command.resolveReturnType(type)
        if (command.takesArgs()) {
            inserter.insertFunction(equation, command, true, false, equation.length(), returnType, type)
            // A command that takes arguments must have a non-null list here, or this throws.
            val args = arguments!!
            for (i in args.indices) {
                val argType = command.resolveArgType(i, type)
                // A comma goes before every argument but the first, so three arguments come out as
                // a,b,c.
                if (i != 0) inserter.insertChar(equation, ',', argType)
                args[i].insert(inserter, equation, false, argType)
            }
            inserter.insertChar(equation, ')', returnType)
        } else {
            inserter.insertFunction(equation, command, false, false, equation.length(), returnType, type)
        }
    }

    override fun dump(sb: StringBuilder, i: Int) {
        appendIndent(sb, "Command = ${command.name} (", i)
        // Arguments are nested two levels deeper than the header. With i = 0, ValueType is at 2,
        // arguments at 4 and ')' at 0.
        var indent = i + 2
        appendIndent(sb, "ValueType = $valueType", indent)
        // A null argument list dumps no arguments.
        val args = arguments.orEmpty()
        for (arg in args) helper.appendTree(arg, sb, indent + 2)
        // This brings indent back to i, so ')' lines up with the "Command =" line.
        indent -= 2
        appendIndent(sb, ")", indent)
    }

    /**
     * For commands that take arguments this yields the first value of the simplified first
     * argument, or an explanatory message when there is none. No-argument commands yield null.
     */
    override fun getFirstValue(): String? =
        if (command.takesArgs()) {
            val list = arguments
            if (!list.isNullOrEmpty()) {
                val first = list[0].simplify()
                if (first != null) first.firstValue else noValueMessage()
            } else noValueMessage()
        } else null

    private fun noValueMessage() = "${command.name}(V) does not contain a value."


    /**
     * Function calls are never folded here, so the token stays as it is until evaluated.
     */
    @Throws(ArithmeticException::class)
    override fun simplify(): Token {
        return this
    }

    /**
     * The answer depends on the declared valueType, not on the command.
     */
    override fun isText(): Boolean =
        valueType === ValueKind.TEXT


    /**
     * Commands without a numeric branch fall to 0.0, while GETFILE and NOVALUE throw.
     */
    @Throws(ArithmeticException::class)
    override fun evaluate(group: GroupContext, tokenCaller: TokenCaller): Double {
        return when (command) {
            MathCommand.DATENOW -> {
                calendar = calendar ?: GregorianCalendar()
                // A freshly created calendar already holds now, and a reused one needs resetting,
                // so this line covers both cases.
                calendar!!.timeInMillis = System.currentTimeMillis()
                DbFormat.toJulianDay(calendar!!)
            }

            MathCommand.TIMENOW -> {
                time = time ?: Time()
                time!!.setToNow()
                DbFormat.timeToMinutes(time!!)
            }

            // Integer division drops the milliseconds, so 12345 ms gives 12.
            MathCommand.TIMESTAMP -> (System.currentTimeMillis() / 1000L).toDouble()
            MathCommand.LASTVALUE -> {
                val arg = argumentAt(0)
                // The argument is inspected, not evaluated. It must be a root whose left side is a
                // field, and otherwise the call fails.
                if (arg is RootToken) {
                    val left = arg.left
                    if (left is FieldToken) return left.numericValue
                }
                throw ArithmeticException("No Field in lastF")
            }

            // Arguments are ignored, and the equation's stored number is returned.
            MathCommand.LOADLAST -> tokenCaller.equation.valueNumber

            MathCommand.ABS -> abs(doubleArgument(group, 0, tokenCaller))
            MathCommand.SQRT -> sqrt(doubleArgument(group, 0, tokenCaller))
            // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
            MathCommand.ROUND -> Math.round(doubleArgument(group, 0, tokenCaller)).toDouble()
            MathCommand.YEAR -> {
                // setFromJulianDay's result is stored back because it may hand out a different
                // calendar than the one passed in.
                calendar = DbFormat.setFromJulianDay(
                    calendar,
                    doubleArgument(group, 0, tokenCaller)
                )
                calendar!!.get(Calendar.YEAR).toDouble()
            }

            // Any ArithmeticException from the argument becomes 0.0, so ZERO(NOVALUE()) evaluates
            // to 0.
            MathCommand.ZERO -> try {
                doubleArgument(group, 0, tokenCaller)
            } catch (e: ArithmeticException) {
                e.message
                0.0
            }

            MathCommand.NOVALUE -> throw ArithmeticException("No Value")
            MathCommand.INIT -> {
                // The flag is set before the argument is evaluated, so it stays set even when the
                // argument throws.
                tokenCaller.evaluated = true
                doubleArgument(group, 0, tokenCaller)
            }

            MathCommand.POWER -> doubleArgument(group, 0, tokenCaller)
                .pow(doubleArgument(group, 1, tokenCaller))

            MathCommand.MIN -> min(doubleArgument(group, 0, tokenCaller), doubleArgument(group, 1, tokenCaller))
            MathCommand.MAX -> max(doubleArgument(group, 0, tokenCaller), doubleArgument(group, 1, tokenCaller))
            MathCommand.MONTH -> {
                calendar = DbFormat.setFromJulianDay(
                    calendar,
                    doubleArgument(group, 0, tokenCaller)
                )
                (calendar!!.get(Calendar.MONTH) + 1).toDouble()
            }

            MathCommand.WEEK -> {
                calendar = DbFormat.setFromJulianDay(
                    calendar,
                    doubleArgument(group, 0, tokenCaller)
                )
                // Week numbering follows the calendar's locale rules for the first day of the
                // week.
                calendar!!.get(Calendar.WEEK_OF_YEAR).toDouble()
            }

            MathCommand.DAY -> {
                calendar = DbFormat.setFromJulianDay(
                    calendar,
                    doubleArgument(group, 0, tokenCaller)
                )
                calendar!!.get(Calendar.DAY_OF_MONTH).toDouble()
            }

            // The argument is read as seconds of the day and converted before the hour or minute
            // is taken.
            MathCommand.HOUR -> DbFormat.secondsOfDayToTime(doubleArgument(group, 0, tokenCaller))
                .hour.toDouble()

            MathCommand.MINUTE -> DbFormat.secondsOfDayToTime(doubleArgument(group, 0, tokenCaller))
                .minute.toDouble()

            MathCommand.DAYOFWEEK -> {
                calendar = DbFormat.setFromJulianDay(
                    calendar,
                    doubleArgument(group, 0, tokenCaller)
                )
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, whereas the text
                // branch returns a weekday name.
                calendar!!.get(Calendar.DAY_OF_WEEK).toDouble()
            }

            MathCommand.DATEToTIMESTAMP -> DbFormat.toEpochSeconds(
                doubleArgument(group, 0, tokenCaller)
            )

            MathCommand.TIMESTAMPToDATE -> DbFormat.epochSecondsToJulianDay(
                doubleArgument(group, 0, tokenCaller)
            )

            MathCommand.TIMESTAMPToTIME -> DbFormat.timeToMinutes(
                DbFormat.epochSecondsToTime(doubleArgument(group, 0, tokenCaller))
            ).toDouble()

            // The second argument is scaled by 60 before it is added, so 90 adds 5400 to the
            // date's epoch seconds.
            MathCommand.TOTIMESTAMP -> DbFormat.toEpochSeconds(doubleArgument(group, 0, tokenCaller)) + doubleArgument(
                group,
                1,
                tokenCaller
            ) * 60

            // A null string argument makes this throw a NullPointerException instead of an
            // ArithmeticException.
            MathCommand.LENGTH -> stringArgument(
                group,
                0,
                tokenCaller
            )!!.length.toDouble()

            MathCommand.INDEXOF -> {
                // The search text is argument 1 and is evaluated before the text, which is
                // argument 0. A missing match yields -1.
                val search = stringArgument(group, 1, tokenCaller)
                if (TextUtils.isEmpty(search))
                    throw ArithmeticException("IndexOf with no search")
                stringArgument(group, 0, tokenCaller)!!.indexOf(search!!).toDouble()
            }

            // Only the chosen branch is evaluated, so the other may be one that would throw.
            MathCommand.IF -> if (booleanArgument(group, 0, tokenCaller))
                doubleArgument(group, 1, tokenCaller)
            else doubleArgument(group, 2, tokenCaller)

            MathCommand.TODATE -> {
                calendar = calendar ?: GregorianCalendar()
                // Arguments are year, 1-based month and day. Only those fields are set. The
                // calendar is lenient by default, so month 13 rolls into January of the following
                // year.
                calendar!!.set(
                    doubleArgument(group, 0, tokenCaller).toInt(),
                    doubleArgument(group, 1, tokenCaller).toInt() - 1,
                    doubleArgument(group, 2, tokenCaller).toInt()
                )
                DbFormat.toJulianDay(calendar!!)
            }

            MathCommand.TOTIME -> {
                val time1 = Time().apply { setToNow() }
                // Time.set takes second, minute, hour, so argument 1 is the minute and argument 0
                // the hour, placed on today's date with seconds set to 0.
                time1.set(
                    0,
                    doubleArgument(group, 1, tokenCaller).toInt(),
                    doubleArgument(group, 0, tokenCaller).toInt(),
                    time1.monthDay,
                    time1.month,
                    time1.year
                )
                DbFormat.timeToMinutes(time1)
            }

            MathCommand.GETFILE -> throw ArithmeticException("Calling GETFILE as number")
            MathCommand.SIN -> sin(doubleArgument(group, 0, tokenCaller))
            MathCommand.COS -> cos(doubleArgument(group, 0, tokenCaller))
            MathCommand.TAN -> tan(doubleArgument(group, 0, tokenCaller))
            MathCommand.ASIN -> asin(doubleArgument(group, 0, tokenCaller))
            MathCommand.ACOS -> acos(doubleArgument(group, 0, tokenCaller))
            MathCommand.ATAN -> atan(doubleArgument(group, 0, tokenCaller))
            MathCommand.ATAN2 -> atan2(
                doubleArgument(group, 0, tokenCaller),
                doubleArgument(group, 1, tokenCaller)
            )

            // LOG is base 10, and LN is the natural logarithm.
            MathCommand.LOG -> log10(doubleArgument(group, 0, tokenCaller))
            MathCommand.LN -> ln(doubleArgument(group, 0, tokenCaller))
            MathCommand.EPOW -> exp(doubleArgument(group, 0, tokenCaller))
            MathCommand.TORAD -> Math.toRadians(doubleArgument(group, 0, tokenCaller))
            MathCommand.TODEG -> Math.toDegrees(doubleArgument(group, 0, tokenCaller))
            MathCommand.PI -> PI
            MathCommand.E -> E
            MathCommand.AGE -> {
                calendar = DbFormat.setFromJulianDay(
                    calendar,
                    doubleArgument(group, 0, tokenCaller)
                )
                val toDay = GregorianCalendar()
                toDay.timeInMillis = System.currentTimeMillis()
                // This counts whole years, dropping one when today's day of the year comes before
                // the start date's. A 30-year gap with start day 200 and today 150 gives 29.
                val i = toDay.get(Calendar.YEAR) - calendar!!.get(Calendar.YEAR)
                (if (toDay.get(
                        Calendar.DAY_OF_YEAR
                    ) < calendar!!.get(Calendar.DAY_OF_YEAR)
                )
                    i - 1
                else i).toDouble()
            }

            MathCommand.AGEts -> {
                // The argument is epoch seconds and is truncated to a Long before it is scaled to
                // milliseconds.
                val calStart = GregorianCalendar().apply { timeInMillis = doubleArgument(group, 0, tokenCaller).toLong() * 1000L }
                val calEnd = GregorianCalendar().apply { timeInMillis = System.currentTimeMillis() }
                val dur = calEnd[Calendar.YEAR] - calStart[Calendar.YEAR]
                (if (calEnd.get(Calendar.DAY_OF_YEAR) < calStart.get(Calendar.DAY_OF_YEAR))
                    dur - 1
                else dur).toDouble()
            }

            else -> 0.0
        }
    }

    /**
     * Formatting commands and text functions are handled here, and numeric commands are formatted
     * from evaluate.
     */
    @Throws(ArithmeticException::class)
    override fun evaluateString(group: GroupContext, tokenCaller: TokenCaller): String? {
        return when (command) {
            MathCommand.DATENOW -> {
                calendar = calendar?.apply { timeInMillis = System.currentTimeMillis() } ?: GregorianCalendar()
                EntryFormat.formatCalendar(calendar!!)
            }

            // Argument 0 is an Android DateFormat pattern, and argument 1 is a Julian day.
            MathCommand.DFORMAT -> {
                val format = stringArgument(group, 0, tokenCaller)
                calendar = DbFormat.setFromJulianDay(calendar, doubleArgument(group, 1, tokenCaller))
                DateFormat.format(format, calendar).toString()
            }

            // Same as DFORMAT, but argument 1 is read as seconds of the day.
            MathCommand.TFORMAT -> {
                val format = stringArgument(group, 0, tokenCaller)
                calendar = DbFormat.setCalendarFromSecondsOfDay(calendar, doubleArgument(group, 1, tokenCaller))
                DateFormat.format(format, calendar).toString()
            }

            // Same as DFORMAT, but argument 1 is read as epoch seconds.
            MathCommand.TSFORMAT -> {
                val format = stringArgument(group, 0, tokenCaller)
                calendar = DbFormat.epochSecondsToCalendar(calendar, doubleArgument(group, 1, tokenCaller))
                DateFormat.format(format, calendar).toString()
            }

            MathCommand.TIMENOW -> {
                time = time ?: Time()
                EntryFormat.formatHHMM(time!!.apply { setToNow() })
            }

            // formatLongTime takes seconds, as the numeric branch gives.
            MathCommand.TIMESTAMP -> EntryFormat.formatLongTime(System.currentTimeMillis() / 1000L)

            MathCommand.LASTVALUE -> {
                val arg = argumentAt(0)
                if (arg is RootToken) {
                    val left = arg.left
                    if (left is FieldToken) return left.getStringValue()
                }
                throw ArithmeticException("No Field in lastF")
            }

            // Returns the equation's stored text and ignores the arguments.
            MathCommand.LOADLAST -> tokenCaller.equation.valueText

            MathCommand.DAYOFWEEK -> {
                // Pattern "E" gives the abbreviated weekday name in the current locale.
                DateFormat.format("E", DbFormat.fromJulianDay(doubleArgument(group, 0, tokenCaller))).toString()
            }

            // Form-style URL encoding turns spaces into '+', so "a b&c" becomes "a+b%26c". Null or
            // empty text is returned unchanged.
            MathCommand.ENCODE -> {
                var s = stringArgument(group, 0, tokenCaller)
                if (!TextUtils.isEmpty(s)) {
                    try {
                        s = URLEncoder.encode(s, "UTF-8")
                    } catch (e: UnsupportedEncodingException) {
                        // leave the text unencoded
                    }
                }
                s
            }

            MathCommand.GEOHASH -> {
                val location = stringArgument(group, 0, tokenCaller)
                // The precision is evaluated even when the location is empty, so an error in it
                // still throws. It is truncated to an integer.
                val precision = doubleArgument(group, 1, tokenCaller)
                if (!TextUtils.isEmpty(location)) GeoHash.encodeLatLon(location!!, precision.toInt()) else ""
            }

            // Unlike the numeric branch, no exception is caught here.
            MathCommand.ZERO -> stringArgument(group, 0, tokenCaller)
            MathCommand.NOVALUE -> throw ArithmeticException("No Value")
            MathCommand.INIT -> {
                tokenCaller.evaluated = true
                stringArgument(group, 0, tokenCaller)
            }

            // These results are whole numbers, so they print with no decimals, and 42.0 becomes
            // "42".
            MathCommand.AGE,
            MathCommand.ROUND,
            MathCommand.MONTH,
            MathCommand.HOUR,
            MathCommand.DAY,
            MathCommand.YEAR,
            MathCommand.MINUTE,
            MathCommand.TODATE,
            MathCommand.TOTIME,
            MathCommand.WEEK,
            MathCommand.TOTIMESTAMP,
            MathCommand.DATEToTIMESTAMP,
            MathCommand.TIMESTAMPToDATE,
            MathCommand.TIMESTAMPToTIME,
            MathCommand.LENGTH,
            MathCommand.INDEXOF -> String.format(Locale.US, "%.0f", evaluate(group, tokenCaller))

            MathCommand.ABS,
            MathCommand.SQRT,
            MathCommand.POWER,
            MathCommand.MIN,
            MathCommand.MAX,
            MathCommand.SIN,
            MathCommand.COS,
            MathCommand.TAN,
            MathCommand.ASIN,
            MathCommand.ACOS,
            MathCommand.ATAN,
            MathCommand.ATAN2,
            MathCommand.LOG,
            MathCommand.LN,
            MathCommand.EPOW,
            MathCommand.TORAD,
            MathCommand.TODEG,
            MathCommand.PI,
            MathCommand.E,
            MathCommand.AGEts -> {
                // The value is formatted to four decimals, then trailing zeros and a bare point
                // are stripped. 2.5 gives "2.5", 3.0 gives "3" and PI gives "3.1416". NaN and
                // Infinity end in neither, so they pass through unchanged.
                val d = evaluate(group, tokenCaller)

                StringBuilder().apply {
                    append(String.format(Locale.US, "%.4f", d))
                    // remove trailing zeroes
                    while (this[length - 1] == '0') setLength(length - 1)
                    // if its an integer, remove trailing decimal point
                    if (this[length - 1] == '.') setLength(length - 1)
                }.toString()
            }

            MathCommand.IF -> if (booleanArgument(group, 0, tokenCaller)) stringArgument(
                group,
                1,
                tokenCaller
            ) else stringArgument(group, 2, tokenCaller)

            // Unlike the numeric path, GETFILE returns its argument text here.
            MathCommand.GETFILE -> stringArgument(group, 0, tokenCaller)

            // Text is cut to at most the given length, so "hello" with 3 gives "hel" and with 10
            // gives "hello". A negative length throws.
            MathCommand.SETLEN -> {
                val length = doubleArgument(group, 1, tokenCaller).toInt()
                val text = stringArgument(group, 0, tokenCaller)!!
                val end = min(length, text.length)
                if (end < 0) throw ArithmeticException("strlen len < 0")
                text.substring(0, end)
            }

            // The start is inclusive and the end exclusive, and the end is clamped to the text
            // length. "hello" with 1 and 10 gives "ello". A start that is negative or not below
            // the clamped end throws, so an empty result is never returned.
            MathCommand.SUBSTR -> {
                val start = doubleArgument(group, 1, tokenCaller).toInt()
                val end = doubleArgument(group, 2, tokenCaller).toInt()
                val text = stringArgument(group, 0, tokenCaller)!!
                val clampedEnd = min(end, text.length)
                if (start < 0 || start >= clampedEnd)
                    throw ArithmeticException("subString start >= end")
                text.substring(start, clampedEnd)
            }

            // Every occurrence is replaced, with case respected. Empty text or an empty search
            // returns the text unchanged, and a null replacement throws.
            MathCommand.REPLACE -> {
                val text = stringArgument(group, 0, tokenCaller)
                val search = stringArgument(group, 1, tokenCaller)
                val replacement = stringArgument(group, 2, tokenCaller)
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(search)) text
                else text!!.replace(search!!,replacement!!, false)
            }

            // Case mapping uses the device's default locale, so results can differ between
            // locales.
            MathCommand.TOUPPER -> {
                val text = stringArgument(group, 0, tokenCaller)

                (if (text.isNullOrEmpty()) text else text.uppercase(Locale.getDefault()))
            }

            MathCommand.TOLOWER -> {
                val text = stringArgument(group, 0, tokenCaller)

                (if (text.isNullOrEmpty()) text else text.lowercase(Locale.getDefault()))
            }
        }
    }

    /**
     * Returns false for every command, so a function used directly as an IF condition always takes
     * the else branch.
     */
    @Throws(ArithmeticException::class)
    override fun isTrue(group: GroupContext, tokenCaller: TokenCaller): Boolean {
        return false
    }

    @Throws(ArithmeticException::class)
    private fun booleanArgument(group: GroupContext, i: Int, tokenCaller: TokenCaller): Boolean {
        return argumentAt(i).isTrue(group, tokenCaller)
    }

    @Throws(ArithmeticException::class)
    private fun stringArgument(group: GroupContext, i: Int, tokenCaller: TokenCaller): String? {
        return argumentAt(i).evaluateString(group, tokenCaller)
    }

    /**
     * Each call re-fetches and re-evaluates the argument, so asking twice evaluates it twice.
     */
    @Throws(ArithmeticException::class)
    private fun doubleArgument(group: GroupContext, i: Int, tokenCaller: TokenCaller): Double {

        return argumentAt(i).evaluate(group, tokenCaller)
    }

    /**
     * Throws when the list is null, when i is past its end, or when simplifying gives null. A
     * two-argument list asked for i = 2 fails with "No Command value".
     */
    @Throws(ArithmeticException::class)
    private fun argumentAt(i: Int): Token {
        val list = arguments
        if (list == null || list.size <= i)
            throw ArithmeticException("No Command value")
        return list[i].simplify() ?: throw ArithmeticException("No Command values")
    }
}
