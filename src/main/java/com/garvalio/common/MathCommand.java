/*
 * Lists the functions a formula can call, with one enum constant per function. Each constant holds
 * the word typed in the formula, its result kind, an int result code, its argument specs, a
 * category and three string resource ids. Callers query a constant while building a formula:
 * getSyntax gives the text to insert, getArgToken picks the opening token from the argument count
 * and the first argument's kind, and getFunctionEnd picks the closing token from the return kind.
 * The resolve methods replace PARENT with the kind of the enclosing expression, and labels and
 * titles are read through an Android Context. No constant holds mutable state.
 */
package com.garvalio.common;

import android.content.Context;

import com.garvalio.ResourceIds;

/**
 * The order of declaration here is the order values() returns and the order ordinal() follows, so
 * inserting a constant in the middle shifts the ordinal of every later constant.
 */
public enum MathCommand {
    /**
     * The constructor arguments come in a fixed order: formula word "abs", return kind NUMBER,
     * result code 1, one NUMBER argument, category, then title, tip and help resource ids. With
     * one NUMBER argument, getArgToken yields NUM_ARG_PREN1.
     */
    ABS("abs",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.NUMBER,
            ResourceIds.mathABS,
            ResourceIds.help_tip_abs,
            ResourceIds.help_cmd_abs),
    /**
     * MAX and MIN each take two NUMBER arguments, so getArgToken yields NUM_ARG_PREN2 and
     * getFunctionEnd yields NUM_FUNCTION_END for any parent kind.
     */
    MAX("max",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER),
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.NUMBER,
            ResourceIds.mathMAX,
            ResourceIds.help_tip_max,
            ResourceIds.help_cmd_max),
    MIN("min",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER),
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.NUMBER,
            ResourceIds.mathMIN,
            ResourceIds.help_tip_min,
            ResourceIds.help_cmd_min),
    /**
     * The formula word is "pow", not the constant name. A lookup by the public name field must use
     * "pow", while Enum.valueOf needs "POWER".
     */
    POWER("pow",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER),
            new ArgSpec(ResourceIds.mathPower,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.NUMBER,
            ResourceIds.mathPOWER,
            ResourceIds.help_tip_power,
            ResourceIds.help_cmd_power),

    ROUND("round",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathNumber,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.NUMBER,
            ResourceIds.mathROUND,
            ResourceIds.help_tip_round,
            ResourceIds.help_cmd_round),

    SQRT("sqrt",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathNumber,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.NUMBER,
            ResourceIds.mathSQRT,
            ResourceIds.help_tip_sqrt,
            ResourceIds.help_cmd_sqrt),

    /**
     * The argument label is mathNumberField, but the declared kind is NUMBER, so getArgToken
     * treats it as a plain number and returns NUM_ARG_PREN1.
     */
    ZERO("zero?",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathNumberField,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.NUMBER,
            ResourceIds.mathZERO,
            ResourceIds.help_tip_zero,
            ResourceIds.help_cmd_zero),

    /**
     * The argument is TEXT but the return kind is NUMBER. getArgToken gives TEXT_ARG_PREN1 while
     * getFunctionEnd gives NUM_FUNCTION_END, because the opening and closing tokens come from
     * different kinds.
     */
    LENGTH("Length",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathText,
                            com.garvalio.formula.ValueKind.TEXT)},
            FunctionCategory.STRING,
            ResourceIds.math_LENGTH,
            ResourceIds.help_tip_LENGTH,
            ResourceIds.help_cmd_LENGTH),

    /**
     * Result code 2 goes with a TEXT return kind. The first argument is TEXT, so getArgToken gives
     * TEXT_ARG_PREN2.
     */
    SETLEN("setLength",
            com.garvalio.formula.ValueKind.TEXT,
            2,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathText,
                            com.garvalio.formula.ValueKind.TEXT),
                    new ArgSpec(ResourceIds.mathLen,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.STRING,
            ResourceIds.math_SETLEN,
            ResourceIds.help_tip_SETLEN,
            ResourceIds.help_cmd_SETLEN),

    /**
     * With three arguments, getArgToken takes its third branch. The first argument is TEXT, so the
     * result is TEXT_ARG_PREN3, and the two NUMBER arguments do not affect the token.
     */
    SUBSTR("subString",
            com.garvalio.formula.ValueKind.TEXT,
            2,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathText,
                            com.garvalio.formula.ValueKind.TEXT),
                    new ArgSpec(ResourceIds.mathStart,
                            com.garvalio.formula.ValueKind.NUMBER),
                    new ArgSpec(ResourceIds.mathEnd,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.STRING,
            ResourceIds.math_SUBSTR,
            ResourceIds.help_tip_SUBSTR,
            ResourceIds.help_cmd_SUBSTR),

    /**
     * All three arguments are TEXT, so getArgToken gives TEXT_ARG_PREN3 and getFunctionEnd gives
     * TEXT_FUNCTION_END.
     */
    REPLACE("replace",
            com.garvalio.formula.ValueKind.TEXT,
            2,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathText,
                            com.garvalio.formula.ValueKind.TEXT),
                    new ArgSpec(ResourceIds.mathSearch,
                            com.garvalio.formula.ValueKind.TEXT),
                    new ArgSpec(ResourceIds.mathReplace,
                            com.garvalio.formula.ValueKind.TEXT)},
            FunctionCategory.STRING,
            ResourceIds.math_REPLACE,
            ResourceIds.help_tip_REPLACE,
            ResourceIds.help_cmd_REPLACE),

    /**
     * Takes two TEXT arguments and returns NUMBER with code 1, giving TEXT_ARG_PREN2 to open and
     * NUM_FUNCTION_END to close.
     */
    INDEXOF("indexOf",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathText,
                            com.garvalio.formula.ValueKind.TEXT),
                    new ArgSpec(ResourceIds.mathSearch,
                            com.garvalio.formula.ValueKind.TEXT)},
            FunctionCategory.STRING,
            ResourceIds.math_INDEXOF,
            ResourceIds.help_tip_INDEXOF,
            ResourceIds.help_cmd_INDEXOF),

    /**
     * TOUPPER and TOLOWER take one TEXT argument and return TEXT with code 2. Their tokens are
     * TEXT_ARG_PREN1 and TEXT_FUNCTION_END.
     */
    TOUPPER("toUpper",
            com.garvalio.formula.ValueKind.TEXT,
            2,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathText,
                            com.garvalio.formula.ValueKind.TEXT)},
            FunctionCategory.STRING,
            ResourceIds.math_TOUPPER,
            ResourceIds.help_tip_TOUPPER,
            ResourceIds.help_cmd_TOUPPER),

    TOLOWER("toLower",
            com.garvalio.formula.ValueKind.TEXT,
            2,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathText, com.garvalio.formula.ValueKind.TEXT)
            },
            FunctionCategory.STRING,
            ResourceIds.math_TOLOWER,
            ResourceIds.help_tip_TOLOWER,
            ResourceIds.help_cmd_TOLOWER),

    ENCODE("encode",
            com.garvalio.formula.ValueKind.TEXT,
            2,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathEncode,
                            com.garvalio.formula.ValueKind.TEXT)},
            FunctionCategory.STRING,
            ResourceIds.mathENCODE,
            ResourceIds.help_tip_encode,
            ResourceIds.help_cmd_encode),

    /**
     * Both the return kind and the two branch arguments are PARENT, so they take the enclosing
     * kind. Inside a NUMBER expression, resolveArgType(1, NUMBER) and resolveReturnType(NUMBER)
     * both give NUMBER, and getFunctionEnd gives NUM_FUNCTION_END. The first argument is BOOLEAN,
     * so getArgToken gives BOOL_ARG_PREN3.
     */
    IF("if",
            com.garvalio.formula.ValueKind.PARENT,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathBool,
                            com.garvalio.formula.ValueKind.BOOLEAN),
                    new ArgSpec(ResourceIds.mathTrue,
                            com.garvalio.formula.ValueKind.PARENT),
                    new ArgSpec(ResourceIds.mathFalse,
                            com.garvalio.formula.ValueKind.PARENT)},
            FunctionCategory.DB_AND_LOGIC,
            ResourceIds.mathIF,
            ResourceIds.help_tip_if,
            ResourceIds.help_cmd_if),

    /**
     * A null argument array makes the syntax "last()", argCount 0, and getArgToken START_PREN0,
     * whatever the parent kind. Passing null here would make getArgLabel or resolveArgType fail on
     * the array access.
     */
    LOADLAST("last",
            com.garvalio.formula.ValueKind.PARENT,
            1,
            null,
            FunctionCategory.DB_AND_LOGIC,
            ResourceIds.mathLOADLAST,
            ResourceIds.help_tip_last,
            ResourceIds.help_cmd_last),

    NOVALUE("novalue",
            com.garvalio.formula.ValueKind.PARENT,
            1,
            null,
            FunctionCategory.DB_AND_LOGIC,
            ResourceIds.mathNOVALUE,
            ResourceIds.help_tip_novalue,
            ResourceIds.help_cmd_novalue),

    /**
     * The single argument is PARENT, so its token depends on the context. With a TEXT parent,
     * resolveArg0Type gives TEXT and getArgToken gives TEXT_ARG_PREN1. With a BOOLEAN parent it
     * resolves to BOOLEAN, and the one-argument branch throws IllegalStateException.
     */
    INIT("init",
            com.garvalio.formula.ValueKind.PARENT,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathInit,
                            com.garvalio.formula.ValueKind.PARENT)},
            FunctionCategory.DB_AND_LOGIC,
            ResourceIds.mathINIT,
            ResourceIds.help_tip_init,
            ResourceIds.help_cmd_init),

    /**
     * A FIELD argument becomes a concrete field kind in resolveArg0Type. With a NUMBER parent the
     * token is NUM_FIELD_ARG_PREN1. With TEXT or BOOLEAN it is TEXT_FIELD_ARG_PREN1.
     */
    LASTVALUE("lastF",
            com.garvalio.formula.ValueKind.PARENT,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathField,
                            com.garvalio.formula.ValueKind.FIELD)},
            FunctionCategory.DB_AND_LOGIC,
            ResourceIds.mathLASTVALUE,
            ResourceIds.help_tip_lastF,
            ResourceIds.help_cmd_lastF),

    /**
     * With no argument array, getSyntax returns "date()". The same holds for TIMENOW ("time()"),
     * TIMESTAMP, NOVALUE, PI and E.
     */
    DATENOW("date",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            null,
            FunctionCategory.DATE,
            ResourceIds.mathDATENOW,
            ResourceIds.help_tip_date,
            ResourceIds.help_cmd_date),

    /**
     * DFORMAT, TFORMAT and TSFORMAT share the help resource help_cmd_formats. Changing that
     * resource affects all three. Each one's first argument is TEXT, which gives TEXT_ARG_PREN2
     * despite the NUMBER return kind.
     */
    DFORMAT("dateFormat",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.format,
                    com.garvalio.formula.ValueKind.TEXT),
            new ArgSpec(ResourceIds.mathDate,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.DATE,
            ResourceIds.mathDFORMAT,
            ResourceIds.help_tip_DFORMAT,
            ResourceIds.help_cmd_formats),

    YEAR("year",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathDate,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.DATE,
            ResourceIds.mathYEAR,
            ResourceIds.help_tip_year,
            ResourceIds.help_cmd_year),

    MONTH("month",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathDate,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.DATE,
            ResourceIds.mathMONTH,
            ResourceIds.help_tip_month,
            ResourceIds.help_cmd_month),

    WEEK("week",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathDate,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.DATE,
            ResourceIds.mathWEEK,
            ResourceIds.help_tip_week,
            ResourceIds.help_cmd_week),

    DAY("day",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathDate,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.DATE,
            ResourceIds.mathDAY,
            ResourceIds.help_tip_day,
            ResourceIds.help_cmd_day),

    DAYOFWEEK("weekDay",
            com.garvalio.formula.ValueKind.TEXT,
            2,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathDate,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.DATE,
            ResourceIds.mathDAYOFWEEK,
            ResourceIds.help_tip_weekDay,
            ResourceIds.help_cmd_weekDay),

    /**
     * Three NUMBER arguments take getArgToken's third branch and give NUM_ARG_PREN3.
     */
    TODATE("toDate",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathYear,
                            com.garvalio.formula.ValueKind.NUMBER),
                    new ArgSpec(ResourceIds.mathMonth,
                            com.garvalio.formula.ValueKind.NUMBER),
                    new ArgSpec(ResourceIds.mathDay,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.DATE,
            ResourceIds.mathTODATE,
            ResourceIds.help_tip_todate,
            ResourceIds.help_cmd_todate),

    TIMESTAMPToDATE(
            "TStoDate",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathTS,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.DATE,
            ResourceIds.mathTIMESTAMPTODATE,
            ResourceIds.help_tip_TStoDate,
            ResourceIds.help_cmd_TStoDate),

    AGE("age",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathDate,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.DATE,
            ResourceIds.mathAGE,
            ResourceIds.help_tip_AGE,
            ResourceIds.help_cmd_AGE),

    TIMENOW("time",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            null,
            FunctionCategory.TIME,
            ResourceIds.mathTIMENOW,
            ResourceIds.help_tip_time,
            ResourceIds.help_cmd_time),

    TFORMAT("timeFormat",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.format,
                            com.garvalio.formula.ValueKind.TEXT),
                    new ArgSpec(ResourceIds.mathDate,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TIME,
            ResourceIds.mathTFORMAT,
            ResourceIds.help_tip_TFORMAT,
            ResourceIds.help_cmd_formats),

    HOUR("hour",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathTime,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TIME,
            ResourceIds.mathHOUR,
            ResourceIds.help_tip_hour,
            ResourceIds.help_cmd_hour),

    MINUTE("minute",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathTime,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TIME,
            ResourceIds.mathMINUTE,
            ResourceIds.help_tip_minute,
            ResourceIds.help_cmd_minute),

    /**
     * Two NUMBER arguments give NUM_ARG_PREN2. TOTIMESTAMP below follows the same path.
     */
    TOTIME("toTime",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathHour,
                            com.garvalio.formula.ValueKind.NUMBER),
                    new ArgSpec(ResourceIds.mathMin,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TIME,
            ResourceIds.mathTOTIME,
            ResourceIds.help_tip_totime,
            ResourceIds.help_cmd_totime),

    TIMESTAMPToTIME("TStoTime",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathTS,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TIME,
            ResourceIds.mathTIMESTAMPTOTIME,
            ResourceIds.help_tip_TStoTime,
            ResourceIds.help_cmd_TStoTime),

    GEOHASH("geoHash",
            com.garvalio.formula.ValueKind.TEXT,
            2,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathGeoHash,
                            com.garvalio.formula.ValueKind.TEXT),
                    new ArgSpec(ResourceIds.mathGeoHashSize,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.SPECIAL,
            ResourceIds.mathGEOHASH,
            ResourceIds.help_tip_geohash,
            ResourceIds.help_cmd_geohash),

    /**
     * The argument kind is PIC_FIELD. resolveArg0Type returns it unchanged, so getArgToken gives
     * PIC_FIELD_ARG_PREN1 for any parent kind.
     */
    GETFILE("getFile",
            com.garvalio.formula.ValueKind.TEXT,
            2,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathPicture,
                            com.garvalio.formula.ValueKind.PIC_FIELD)},
            FunctionCategory.SPECIAL,
            ResourceIds.mathGETFILE,
            ResourceIds.help_tip_getfile,
            ResourceIds.help_cmd_getfile),

    TIMESTAMP("timestamp",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            null,
            FunctionCategory.TIMESTAMP,
            ResourceIds.mathTIMESTAMP,
            ResourceIds.help_tip_timestamp,
            ResourceIds.help_cmd_timestamp),

    TSFORMAT("tstampFormat",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.format,
                            com.garvalio.formula.ValueKind.TEXT),
                    new ArgSpec(ResourceIds.mathDate,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TIMESTAMP,
            ResourceIds.mathTSFORMAT,
            ResourceIds.help_tip_TSFORMAT,
            ResourceIds.help_cmd_formats),

    TOTIMESTAMP("toTimestamp",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathDate,
                            com.garvalio.formula.ValueKind.NUMBER),
                    new ArgSpec(ResourceIds.mathTime,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TIMESTAMP,
            ResourceIds.mathTOTIMESTAMP,
            ResourceIds.help_tip_totimestamp,
            ResourceIds.help_cmd_totimestamp),

    DATEToTIMESTAMP("dateToTS", com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathDate,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TIMESTAMP,
            ResourceIds.mathDATETOTIMESTAMP,
            ResourceIds.help_tip_dateToTS,
            ResourceIds.help_cmd_dateToTS),

    AGEts("tsAge",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            new ArgSpec[]{
                    new ArgSpec(ResourceIds.mathTS,
                            com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TIMESTAMP,
            ResourceIds.mathAGEts,
            ResourceIds.help_tip_AGEts,
            ResourceIds.help_cmd_AGEts),

    SIN("sin",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathSIN,
            ResourceIds.help_tip_SIN,
            ResourceIds.help_cmd_SIN),

    COS("cos",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathCOS,
            ResourceIds.help_tip_COS,
            ResourceIds.help_cmd_COS),

    TAN("tan",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathTAN,
            ResourceIds.help_tip_TAN,
            ResourceIds.help_cmd_TAN),

    ASIN("asin",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathASIN,
            ResourceIds.help_tip_ASIN,
            ResourceIds.help_cmd_ASIN),

    ACOS("acos",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathACOS,
            ResourceIds.help_tip_ACOS,
            ResourceIds.help_cmd_ACOS),

    ATAN("atan",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathATAN,
            ResourceIds.help_tip_ATAN,
            ResourceIds.help_cmd_ATAN),

    /**
     * This is the only constant in this category with two arguments. Both are NUMBER, which gives
     * NUM_ARG_PREN2.
     */
    ATAN2("atan2",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER),
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathATAN2,
            ResourceIds.help_tip_ATAN2,
            ResourceIds.help_cmd_ATAN2),

    /**
     * LOG, LN, EPOW, PI and E are filed under FunctionCategory.TRIGONOMETRY, so getCategory groups
     * them with the angle functions.
     */
    LOG("log",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathLOG,
            ResourceIds.help_tip_LOG,
            ResourceIds.help_cmd_LOG),

    LN("ln",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathLN,
            ResourceIds.help_tip_LN,
            ResourceIds.help_cmd_LN),

    EPOW("exp",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathEPOW,
            ResourceIds.help_tip_EPOW,
            ResourceIds.help_cmd_EPOW),

    TORAD("toRadians",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathTORAD,
            ResourceIds.help_tip_TORAD,
            ResourceIds.help_cmd_TORAD),

    TODEG("toDegrees",
            com.garvalio.formula.ValueKind.NUMBER,
            1, new ArgSpec[]{
            new ArgSpec(ResourceIds.mathNumber,
                    com.garvalio.formula.ValueKind.NUMBER)},
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathTODEG,
            ResourceIds.help_tip_TODEG,
            ResourceIds.help_cmd_TODEG),

    /**
     * The formula word is the Unicode escape for the Greek letter pi. Because args is null, the
     * syntax becomes that letter followed by "()".
     */
    PI("\u03c0",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            null,
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathPI,
            ResourceIds.help_tip_PI,
            ResourceIds.help_cmd_PI),

    E("e",
            com.garvalio.formula.ValueKind.NUMBER,
            1,
            null,
            FunctionCategory.TRIGONOMETRY,
            ResourceIds.mathE,
            ResourceIds.help_tip_E,
            ResourceIds.help_cmd_E);

    /**
     * This public field is separate from Enum.name(). For example, ABS.name is "abs" while
     * ABS.name() is "ABS".
     */
    public final String name;
    /**
     * This may be PARENT, which only becomes concrete through resolveReturnType or the PARENT
     * branch of getFunctionEnd. It is package-private, unlike the other private fields.
     */
    final com.garvalio.formula.ValueKind returnType;
    /**
     * This is copied from the constructor's resultKindCode. In each constant here it is 2 exactly
     * where returnType is TEXT and 1 otherwise. No method in this enum reads it.
     */
    public final int resultType;
    /**
     * This is null for functions without an argument list. argCount, getArgToken and takesArgs
     * check for null. resolveArgType, getArgLabel and resolveArg0Type index it directly and need
     * it non-null with a valid index.
     */
    private final ArgSpec[] args;
    private final FunctionCategory category;
    private final int titleRes;
    private final int tipRes;
    private final int helpRes;
    /**
     * This is computed once in the constructor, so getSyntax does no string work per call.
     */
    private final String syntax;
    /**
     * This is true whenever args is non-null, even for an empty array. That is the one case where
     * hasArgs and takesArgs disagree. Every constant here passes either null or at least one
     * ArgSpec.
     */
    private final boolean argsPresent;

    /**
     * Enum constructors are implicitly private and run once per constant when the enum class is
     * initialised, so all fields are fixed from then on.
     */
    MathCommand(String name,
                com.garvalio.formula.ValueKind returnType,
                int resultKindCode,
                ArgSpec[] args,
                FunctionCategory category,
                int titleRes,
                int tipRes,
                int helpRes) {
        this.name = name;
        this.returnType = returnType;
        this.resultType = resultKindCode;
        this.args = args;
        this.category = category;
        this.titleRes = titleRes;
        this.tipRes = tipRes;
        this.helpRes = helpRes;

        // Commands without an argument list are shown with empty parentheses
        if (args != null) {
            // With arguments, the syntax is the bare word, such as "abs". The argument list is
            // then left to the caller.
            syntax = this.name;
            argsPresent = true;
        } else {
            syntax = this.name + "()";
            argsPresent = false;
        }
    }

    /**
     * Returns the concrete kind of the first argument, replacing PARENT and FIELD using
     * parentType. The caller must ensure args is non-null and non-empty. Otherwise the array
     * access fails before the switch. If parentType is null on the PARENT or FIELD path, the
     * switch on it throws NullPointerException.
     */
    private com.garvalio.formula.ValueKind resolveArg0Type(com.garvalio.formula.ValueKind parentType) {
        switch (args[0].type) {

            case TEXT:
                return com.garvalio.formula.ValueKind.TEXT;

            case NUMBER:
                return com.garvalio.formula.ValueKind.NUMBER;

            case BOOLEAN:
                return com.garvalio.formula.ValueKind.BOOLEAN;

            case TEXT_FIELD:
                return com.garvalio.formula.ValueKind.TEXT_FIELD;

            case NUM_FIELD:
                return com.garvalio.formula.ValueKind.NUM_FIELD;

            case PIC_FIELD:
                return com.garvalio.formula.ValueKind.PIC_FIELD;

            // The argument takes the type of the surrounding expression
            case PARENT:
                // PARENT maps each of the six concrete kinds to itself. Any other parentType, such
                // as PARENT or FIELD, falls out of this switch to the break.
                switch (parentType) {
                    case TEXT:
                        return com.garvalio.formula.ValueKind.TEXT;

                    case NUMBER:
                        return com.garvalio.formula.ValueKind.NUMBER;

                    case BOOLEAN:
                        return com.garvalio.formula.ValueKind.BOOLEAN;

                    case TEXT_FIELD:
                        return com.garvalio.formula.ValueKind.TEXT_FIELD;

                    case NUM_FIELD:
                        return com.garvalio.formula.ValueKind.NUM_FIELD;

                    case PIC_FIELD:
                        return com.garvalio.formula.ValueKind.PIC_FIELD;
                }
                break;

            // The argument is a field matching the type of the surrounding expression
            case FIELD:
                switch (parentType) {
                    // A NUMBER context asks for a numeric field, so a FIELD argument becomes
                    // NUM_FIELD.
                    case NUMBER:
                        return com.garvalio.formula.ValueKind.NUM_FIELD;

                    case TEXT:
                    // TEXT and BOOLEAN contexts both get TEXT_FIELD. For example, LASTVALUE inside
                    // a boolean expression receives a text field argument.
                    case BOOLEAN:
                        return com.garvalio.formula.ValueKind.TEXT_FIELD;

                    case TEXT_FIELD:
                        return com.garvalio.formula.ValueKind.TEXT_FIELD;

                    case NUM_FIELD:
                        return com.garvalio.formula.ValueKind.NUM_FIELD;

                    case PIC_FIELD:
                        return com.garvalio.formula.ValueKind.PIC_FIELD;
                }
                break;
        }

        // Reached when the first argument's declared kind has no case above, or when parentType
        // has no mapping in the PARENT or FIELD branch.
        throw
                new IllegalArgumentException("MathCommand.getArg0ValueType");
    }

    /**
     * Tells whether an argument array exists. It does not say whether the array holds anything;
     * takesArgs checks that.
     */
    public boolean hasArgs() {
        return argsPresent;
    }

    /**
     * Gives 0 instead of failing when args is null, so it can bound loops over resolveArgType or
     * getArgLabel.
     */
    public int argCount() {
        return args==null ? 0:args.length;
    }

    /**
     * Replaces only PARENT. A FIELD argument is returned as FIELD here, unlike resolveArg0Type.
     * For IF with a TEXT parent, index 0 gives BOOLEAN and index 1 gives TEXT. The index must be
     * in the range 0 to argCount() minus 1.
     */
    public com.garvalio.formula.ValueKind resolveArgType(int index, com.garvalio.formula.ValueKind parentType) {
        return args[index].type == com.garvalio.formula.ValueKind.PARENT ? parentType : args[index].type;
    }

    public String getSyntax() {
        return syntax;
    }

    /**
     * Picks the token that opens the argument list. Only the argument count and the resolved kind
     * of the first argument decide it. The other arguments' kinds are never consulted.
     */
    public com.garvalio.formula.Token getArgToken(com.garvalio.formula.ValueKind parentType) {
        int count = args==null ? 0:args.length;
        // The PREN suffix of each token matches the branch's argument count. More than three
        // arguments fall through to null.
        switch (count) {
            case 0:
                return com.garvalio.formula.Token.START_PREN0;
            case 1:
                switch (resolveArg0Type(parentType)) {

                    case TEXT:
                        return com.garvalio.formula.Token.TEXT_ARG_PREN1;

                    case NUMBER:
                        return com.garvalio.formula.Token.NUM_ARG_PREN1;

                    // A first argument resolving to BOOLEAN has no one-argument token. No constant
                    // declares one, but INIT in a BOOLEAN context resolves to it and reaches this
                    // throw.
                    case BOOLEAN:
                        throw
                                new IllegalStateException(
                                        "Math Command wants BOOLEAN with 1 args");

                    case TEXT_FIELD:
                        return com.garvalio.formula.Token.TEXT_FIELD_ARG_PREN1;

                    case NUM_FIELD:
                        return com.garvalio.formula.Token.NUM_FIELD_ARG_PREN1;

                    case PIC_FIELD:
                        return com.garvalio.formula.Token.PIC_FIELD_ARG_PREN1;
                }
                return null;

            // Only TEXT and NUMBER have two-argument tokens, so field kinds return null. Every
            // two-argument constant here starts with a TEXT or NUMBER argument.
            case 2:
                switch (resolveArg0Type(parentType)) {

                    case TEXT:
                        return com.garvalio.formula.Token.TEXT_ARG_PREN2;

                    case NUMBER:
                        return com.garvalio.formula.Token.NUM_ARG_PREN2;

                    case BOOLEAN:
                        throw
                                new IllegalStateException(
                                        "Math Command wants BOOLEAN with 2 args");
                }
                return null;

            // BOOLEAN gets a token only in the three-argument branch, which IF relies on. The
            // other three-argument constants start with TEXT or NUMBER.
            case 3:
                switch (resolveArg0Type(parentType)) {

                    case TEXT:
                        return com.garvalio.formula.Token.TEXT_ARG_PREN3;

                    case NUMBER:
                        return com.garvalio.formula.Token.NUM_ARG_PREN3;

                    case BOOLEAN:
                        return com.garvalio.formula.Token.BOOL_ARG_PREN3;
                }
                return null;
        }
        return null;
    }

    public int getHelpRes() {
        return helpRes;
    }

    /**
     * Resolves the i-th argument's label through the Context's string resources. It needs a
     * non-null args array and i in the range 0 to argCount() minus 1.
     */
    public String getArgLabel(Context context, int i) {
        return context.getString(args[i].labelRes);
    }

    public FunctionCategory getCategory() {
        return category;
    }

    /**
     * Picks the closing token from the return kind, consulting parentType only when the return
     * kind is PARENT. It returns null for a FIELD return kind, or for a PARENT return kind whose
     * parentType has no case.
     */
    public com.garvalio.formula.Token getFunctionEnd(com.garvalio.formula.ValueKind parentType) {

        switch (returnType) {
            case TEXT:
                return com.garvalio.formula.Token.TEXT_FUNCTION_END;

            case NUMBER:
                return com.garvalio.formula.Token.NUM_FUNCTION_END;

            // Boolean results close with the numeric end token. The same happens for a PARENT
            // return in a BOOLEAN context below.
            case BOOLEAN:
                return com.garvalio.formula.Token.NUM_FUNCTION_END;

            // The three field kinds fall through to a single PARENT_FUNCTION_END.
            case TEXT_FIELD:

            case NUM_FIELD:

            case PIC_FIELD:
                return com.garvalio.formula.Token.PARENT_FUNCTION_END;

            // For example, IF in a TEXT context closes with TEXT_FUNCTION_END, and in a NUMBER or
            // BOOLEAN context with NUM_FUNCTION_END.
            case PARENT:
                switch (parentType) {
                    case TEXT:
                        return com.garvalio.formula.Token.TEXT_FUNCTION_END;

                    case TEXT_FIELD:
                    case NUM_FIELD:
                    case PIC_FIELD:
                        return com.garvalio.formula.Token.PARENT_FUNCTION_END;

                    case BOOLEAN:
                    case NUMBER:
                        return com.garvalio.formula.Token.NUM_FUNCTION_END;
                }

        }

        return null;
    }

    public int getTipRes() {
        return tipRes;
    }

    /**
     * Reads the localised title through the Context on each call, so the result follows the
     * Context's current locale.
     */
    public String getTitle(Context context) {
        return context.getString(titleRes);
    }

    /**
     * For example, IF with a NUMBER parent resolves to NUMBER, while LENGTH gives NUMBER whatever
     * the parent is. FIELD is not treated specially here.
     */
    public com.garvalio.formula.ValueKind resolveReturnType(com.garvalio.formula.ValueKind parentType) {
        return returnType == com.garvalio.formula.ValueKind.PARENT ? parentType : returnType;
    }

    /**
     * True only when the array exists and holds at least one spec. For each constant here it
     * agrees with hasArgs.
     */
    public boolean takesArgs() {
        return args != null && args.length > 0;
    }


    /**
     * Pairs a label string resource id with the value kind expected for one argument position.
     * labelRes is private, but MathCommand can still read it because it is nested inside
     * MathCommand.
     */
    public static class ArgSpec {
        private final int labelRes;
        public final com.garvalio.formula.ValueKind type;

        /**
         * The type may be PARENT or FIELD, which MathCommand later resolves against the enclosing
         * expression.
         */
        public ArgSpec(int labelRes, com.garvalio.formula.ValueKind type) {
            this.labelRes = labelRes;
            this.type = type;
        }
    }
}
