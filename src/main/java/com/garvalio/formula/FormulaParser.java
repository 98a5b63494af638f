/*
 * Turns equation text into a tree of tokens and, in parallel, into a per-character array of Token
 * marks that classify every position as a number, operator, field, variable, quote, function or
 * parenthesis. parse() and parseMain() size the marks array, then parseRequest() hands the text to
 * parseExpression(). parseExpression() picks a sub-parser from the first character of each item,
 * then lets parseNext() consume the operator that follows it. Parenthesis bodies and function
 * arguments are cut out as substrings and parsed recursively, with txtStart giving their offset,
 * so each mark lands at its position in the whole equation. parseMain() passes a null node, so it
 * writes only marks and leaves rootNode as the last parse() built it.
 */
package com.garvalio.formula;

import static com.garvalio.formula.Token.*;

import android.text.TextUtils;

import com.garvalio.common.FormField;
import com.garvalio.common.MathCommand;
import com.garvalio.common.ValueSource;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.BaseField.FormulaPhase;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.FormEntry;
import com.garvalio.formula.token.FieldToken;
import com.garvalio.formula.token.FunctionValue;
import com.garvalio.formula.token.ListToken;
import com.garvalio.formula.token.LiteralValue;
import com.garvalio.formula.token.OperatorToken;
import com.garvalio.formula.token.OperatorToken.Operator;
import com.garvalio.formula.token.TextToken;
import com.garvalio.formula.token.VariableToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormulaParser {
    /**
     * Value source of the current parse, set by parseRequest and handed to each VariableToken and
     * FieldToken; it is null during parseMain.
     */
    ValueSource  context;
    /**
     * One Token per character of the equation, indexed by absolute position; the array is reused
     * between parses and ensureMarks resets only its first length+1 entries to END.
     */
    Token[]      marks;
    /**
     * Tree built by the last parse(); parseMain does not touch it.
     */
    ListToken    rootNode;
    /**
     * When null, bracketed field names are resolved against fields instead of this form.
     */
    private FormDataSet form;
    private List<FormField> fields;
    /**
     * Looked up by the name between two '$' signs; a name with no entry is still marked but adds
     * no token.
     */
    private Map<String, FormEntry> variables;

    public FormulaParser(FormDataSet f, List<FormField> ff, Map<String, FormEntry> variables) {
        form = f;
        fields = ff;
        this.variables = variables;
    }

    private int parseQuote(ListToken node, CharSequence text, int txtStart, int index) {
        final StringBuilder sb = new StringBuilder();
        marks[txtStart + index] = QUOTE_START;
        int nextIndex = readQuoteBody(sb, text, txtStart, index + 1);
        if (node != null) {
            node.addToken(new TextToken(sb.toString()));
        }
        if (nextIndex <= text.length()) {
            setMark(txtStart + nextIndex - 1, QUOTE_END);
        }
        return nextIndex;
    }

    /**
     * Collects characters up to but not including the next ']'; with no ']' the rest of the text
     * is returned, so a caller adding one for the bracket ends up one past the text's end.
     */
    private static String readBracketName(CharSequence text, int nextIndex) {
        final StringBuilder sb = new StringBuilder();
        char c;
        for (int textLen = text.length(); nextIndex < textLen; nextIndex++) {
            c = text.charAt(nextIndex);
            switch (c) {
            case ']':
                return sb.toString();
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Same rule as readBracketName, stopping at '}'.
     */
    private static String readBraceName(CharSequence text, int nextIndex) {
        final StringBuilder sb = new StringBuilder();
        char c;
        for (int textLen = text.length(); nextIndex < textLen; nextIndex++) {
            c = text.charAt(nextIndex);
            switch (c) {
            case '}':
                return sb.toString();
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Same rule as readBracketName, stopping at the closing '$'.
     */
    private static String readDollarName(CharSequence text, int nextIndex) {
        final StringBuilder sb = new StringBuilder();
        char c;
        for (int textLen = text.length(); nextIndex < textLen; nextIndex++) {
            c = text.charAt(nextIndex);
            switch (c) {
            case '$':
                return sb.toString();
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private int readQuoteBody(StringBuilder sb, CharSequence text,
            int txtStart, int nextIndex) {
        char c;
        int textLen = text.length();
        for (; nextIndex < textLen; nextIndex++) {
            c = text.charAt(nextIndex);
            switch (c) {
            case '\u201C':
                nextIndex++;
                return nextIndex;
            default:
                sb.append(c);
                marks[txtStart + nextIndex] = TEXT;
            }
        }
        nextIndex++;
        return nextIndex;
    }

    /**
     * Copies one function argument from index into sb, stopping at a comma or ')' that is not
     * inside nested parentheses and leaving that delimiter out. count tracks open '(' so inner
     * commas and closing parentheses are kept; for a(b,c),d) the result is a(b,c).
     */
    private static void readArgument(StringBuilder sb, CharSequence text,
            int index) {
        char c;
        int count = 0;
        int len = text.length();
        sb.setLength(0);
        for (; index < len; index++) {
            c = text.charAt(index);
            if (c == ')') {
                if (count == 0) {  // Last ')' in read string is ours
                    return;
                }
                count--;
            }
            if (c == ',' && count == 0) {	// Do not use commas of nested functions
                return;
            }
            sb.append(c);
            if (c == '(') {	// It could be sum(average([hint])/total([hint]))
                count++;
            }
            if (c == '\u201C') {	// Skip quoted text
                // Step past the opening quote; copyQuoted returns the index of the closing quote,
                // which the loop increment then steps over, so commas and parentheses inside
                // quotes never end the argument.
                index++;
                index = copyQuoted(sb, text, index);
            }
        }
    }

    // Zoom to the next ')' and read it in a string
    private String readParenthesized(CharSequence text, int nextIndex) {
        final StringBuilder sb = new StringBuilder();
        readParenthesizedInto(sb, text, nextIndex);
        return sb.toString();
    }

    /**
     * Same nesting and quote rules as readArgument, but only a top-level ')' ends the body, so
     * commas are kept; with no matching ')' the rest of the text is copied.
     */
    private static void readParenthesizedInto(StringBuilder sb, CharSequence text, int nextIndex) {
        char c;
        int count = 0;
        int len = text.length();
        for (; nextIndex < len; nextIndex++) {
            c = text.charAt(nextIndex);
            if (c == ')') {
                if (count == 0) {
                    return;
                }	//Do not use last ')'
                count--;
            }
            sb.append(c);
            if (c == '(') {
                count++;
            }
            if (c == '\u201C') {	// Skip quoted text
                nextIndex++;
                nextIndex = copyQuoted(sb, text, nextIndex);
            }
        }
    }

    /**
     * nextIndex is just past the opening '$' and endIndex just past the closing one. In a NUMBER
     * expression the name is marked as a numeric variable, in every other kind as a text variable.
     * Example: $ab$ at 0 gives nextIndex 1, name ab and endIndex 4, so index 0 gets the start
     * mark, 1 and 2 the name mark and 3 the end mark.
     */
    private int parseDollarVariable(final ValueKind vt,
            ListToken node, FormulaPhase container, CharSequence text, int txtStart, int nextIndex) {
        String varName = readDollarName(text, nextIndex);
        int endIndex = varName.length() + nextIndex + 1;
        if (vt == ValueKind.NUMBER) {
            markNumVariable(txtStart, nextIndex, endIndex);
        } else {
            markTextVariable(txtStart, nextIndex, endIndex);
        }
        if (node != null) {
            FormEntry item = variables.get(varName);
            if (item != null) {
                node.addToken(new VariableToken(item, context, container));
            }
        }
        return endIndex;
    }

    // Entry point for parsing a whole equation
    private void parseRequest(ListToken node, ValueSource entry, FormulaPhase cont, Equation cond) {
        // Stored so that every FieldToken and VariableToken built during this parse gets the same
        // source.
        context = entry;
        this.parseExpression(node, cont, cond.getText(), 0, cond.context);
    }

    /**
     * Writes value at indexM and END right after it, first growing marks to indexM + 2 entries
     * when the array is too short to hold both.
     */
    private void setMark(int indexM, Token value) {
        if (marks.length <= indexM + 1) {
            Token[] tCopy;
            tCopy = new Token[indexM + 2];
            System.arraycopy(marks, 0, tCopy, 0, marks.length);
            marks = tCopy;
        }
        marks[indexM] = value;
        marks[indexM + 1] = END;
    }

    /**
     * Marks the operator's first character with its operand type and, when it has a secondary
     * type, the second character too, returning the index after the operator so a two-character
     * operator is consumed whole.
     */
    private int writeOperator(final Operator op, int txtStart, int nextIndex) {
        marks[txtStart + nextIndex] = op.getOperandType();
        nextIndex++;
        if (op.getSecondaryOperandType() != null) {
            marks[txtStart + nextIndex] = op.getSecondaryOperandType();
            nextIndex++;
        }
        return nextIndex;
    }

    /**
     * nextIndex is just past the opening '[' and txtCount is the local index just past ']'.
     * Example: [ab] at 0 gives nextIndex 1 and txtCount 4, marking 0 as start, 1 and 2 as name and
     * 3 as end.
     */
    private void markValueType(int txtStart, int nextIndex, int txtCount, ValueKind valueType) {
        int index, end = txtCount + txtStart;
        index = txtStart + nextIndex;
        marks[index - 1] = valueType.getStart();
        for (; index < end - 1; index++) {
            marks[index] = valueType.getName();
        }
        marks[end - 1] = valueType.getEnd();
    }

    /**
     * Same layout as markValueType, using the hint tokens for a {name} block.
     */
    private void markHintName(int txtStart, int nextIndex, int txtCount) {
        int index, end = txtCount + txtStart;
        index = txtStart + nextIndex;
        marks[index - 1] = HINT_START;
        for (; index < end - 1; index++) {
            marks[index] = HINT_NAME;
        }
        marks[end - 1] = HINT_END;
    }

    /**
     * Fills the range from nextIndex up to the local index txtCount, both shifted by txtStart.
     */
    private void fillMark(int txtStart, int nextIndex, int txtCount, Token value) {
        int end = txtCount + txtStart;
        for (int i = txtStart + nextIndex; i < end; i++) {
            marks[i] = value;
        }
    }

    /**
     * text here is the number string itself, so textIndex walks it from 0 while i walks the marks
     * from the number's absolute position.
     */
    private void markNumber(CharSequence text, int txtStart, int nextIndex, int txtCount) {
        int end = txtCount + txtStart;
        int i, textIndex = 0;
        for (i = txtStart + nextIndex; i < end; i++, textIndex++) {
            switch (text.charAt(textIndex)) {
            case '-':
                marks[i] = NUM_SIGN;
                break;
            case '.':
                marks[i] = NUM_POINT;
                break;
            default:
                marks[i] = NUM_VALUE;
            }
        }
    }

    private void markNumVariable(int txtStart, int nextIndex, int txtCount) {
        int end, index;
        end = txtCount + txtStart;
        index = txtStart + nextIndex;
        marks[index - 1] = NUM_VAR_START;
        for (; index < end - 1; index++) {
            marks[index] = NUM_VAR_NAME;
        }
        marks[end - 1] = NUM_VAR_END;
    }

    private void markTextVariable(int txtStart, int nextIndex, int txtCount) {
        int end, index;
        end = txtCount + txtStart;
        index = txtStart + nextIndex;
        marks[index - 1] = TEXT_VAR_START;
        for (; index < end - 1; index++) {
            marks[index] = TEXT_VAR_NAME;
        }
        marks[end - 1] = TEXT_VAR_END;
    }

    /**
     * Linear, case-sensitive search over every MathCommand by name; null when none matches.
     */
    private MathCommand findFunction(String name) {
        for (MathCommand mc : MathCommand.values()) {
            if (name.equals(mc.name)) {
                return mc;
            }
        }
        return null;
    }

    /**
     * Allocates a new array only when there is none or it is shorter than text_length, then resets
     * the first text_length entries to END. Callers pass the equation length plus one, so setMark
     * can write its trailing END after the last character without growing the array.
     */
    private void ensureMarks(int text_length) {
        if (marks == null) {
            marks = new Token[text_length];
        }
        if (marks.length < text_length) {
            marks = new Token[text_length];
        }
        for (int i = 0; i < text_length; i++) {
            marks[i] = END;
        }
    }

    /**
     * Skips whitespace, marking it WHITE_SPACE, until an operator of kind opType is recognized;
     * that operator is added as a token and marked, and the index after it is returned. Any other
     * non-space character returns text length, so nothing after it in this text is parsed.
     */
    private int parseOperators(ListToken node, Token opType,
                               CharSequence text, int txtStart, int nextIndex) {
        char c;
        int textLen = text.length();
        for (; nextIndex < textLen; nextIndex++) {
            final Operator op = OperatorToken.factory.parseAt(text, nextIndex, opType);
            if (op != null) {
                if (node != null) {
                    node.addToken(new OperatorToken(op));
                }
                return writeOperator(op, txtStart, nextIndex);
            } else {
                c = text.charAt(nextIndex);
                if (Character.isWhitespace(c)) {
                    marks[txtStart + nextIndex] = WHITE_SPACE;
                } else {
                    return textLen;
                }
            }
        }
        return nextIndex;
    }

    /**
     * Consumes what follows an operand according to the expression kind: an operator for NUMBER,
     * BOOLEAN and TEXT, one character for the field kinds, and nothing for the rest.
     */
    private int parseNext(ListToken node, CharSequence text, int txtStart, int nextIndex,
            final ValueKind valueType) {
        switch (valueType) {
        case PARENT:
            throw new IllegalArgumentException("parseAction " + valueType + " not supported");
        case NUMBER:
            return parseOperators(node, NUM_OP, text, txtStart, nextIndex);
        case BOOLEAN:
            return parseBooleanOperators(node, text, txtStart, nextIndex);
        case TEXT:
            return parseOperators(node, TEXT_OP, text, txtStart, nextIndex);
        case NUM_FIELD:
        case TEXT_FIELD:
        case PIC_FIELD:
            return nextIndex + 1;
        default:
            return nextIndex;
        }
    }

    /**
     * Tries the operator sets in a fixed order at each position and takes the first that
     * recognizes an operator, so a BOOLEAN expression also accepts numeric and text operators;
     * whitespace and other characters are handled as in parseOperators.
     */
    private int parseBooleanOperators(ListToken node, CharSequence text, int txtStart, int nextIndex) {
        char c;
        final int textLen = text.length();
        Operator op;
        for (; nextIndex < textLen; nextIndex++) {
            if (((op = OperatorToken.factory.parseAt(text, nextIndex, BOOL1_OP)) != null)
                    || ((op = OperatorToken.factory.parseAt(text, nextIndex, BOOL1_ONLY_OP)) != null)
                    || ((op = OperatorToken.factory.parseAt(text, nextIndex, BOOL_SEP_OP)) != null)
                    || ((op = OperatorToken.factory.parseAt(text, nextIndex, NUM_OP)) != null)
                    || ((op = OperatorToken.factory.parseAt(text, nextIndex, TEXT_OP)) != null)
                    ) {
                if (node != null) {
                    node.addToken(new OperatorToken(op));
                }
                return writeOperator(op, txtStart, nextIndex);
            } else {
                c = text.charAt(nextIndex);
                if (Character.isWhitespace(c)) {
                    marks[txtStart + nextIndex] = WHITE_SPACE;
                } else {
                    return textLen;
                }
            }
        }
        return nextIndex;
    }

    /**
     * Parses an argument that must name fields: each '[' item gets a field kind derived from the
     * enclosing expression kind rather than from the field itself, '{' hint blocks are marked, and
     * any other character goes to parseNext.
     */
    private void parseFieldBody(ListToken node, FormulaPhase context, CharSequence text, int txtStart, final ValueKind valueType) {
        if (TextUtils.isEmpty(text)) return;

        int textLen = text.length();
        int nextIndex = 0;
        while (nextIndex < textLen) {
            switch (text.charAt(nextIndex)) {
            case '[':
                final ValueKind fieldType;
                // PARENT, NONE and FIELD map to no field kind, so they are rejected.
                switch (valueType) {
                case PARENT:
                case NONE:
                    throw new IllegalArgumentException("parseField = PARENT");
                case FIELD:
                    throw new IllegalArgumentException("parseField = FIELD");
                case NUMBER:
                case NUM_FIELD:
                    fieldType = ValueKind.NUM_FIELD;
                    break;
                case BOOLEAN:
                case TEXT:
                case TEXT_FIELD:
                    fieldType = ValueKind.TEXT_FIELD;
                    break;
                case PIC_FIELD:
                    fieldType = ValueKind.PIC_FIELD;
                    break;
                default:
                    fieldType = valueType;
                    break;
                }
                nextIndex = parseField(node, context, text, txtStart, nextIndex + 1, fieldType);
                break;
            case '{':
                nextIndex = parseHintBlock(node, context, text, txtStart, nextIndex + 1);
                if (nextIndex <= textLen) {
                    nextIndex = parseNext(node, text, txtStart, nextIndex, valueType);
                }
                break;
            default:
                if (Character.isWhitespace(text.charAt(nextIndex))) {
                    marks[txtStart + nextIndex] = WHITE_SPACE;
                    nextIndex++;
                } else if (nextIndex <= textLen) {
                    nextIndex = parseNext(node, text, txtStart, nextIndex, valueType);
                }
            }
        }
    }

    /**
     * Walks text item by item. Each sub-parser returns the index after its item, or text length
     * plus one when a closing ')', ']', '}', '$' or quote is missing, and the <= textLen checks
     * then skip parseNext and end the loop. Example: for [ab with no ']', parseField returns 4
     * while the length is 3, so parsing stops there.
     */
    private void parseExpression(ListToken node, FormulaPhase context, CharSequence text, int txtStart, final ValueKind valueType) {
        if (TextUtils.isEmpty(text)) return;

        int textLen = text.length();
        char c;
        int nextIndex = 0;
        while (nextIndex < textLen) {
            c = text.charAt(nextIndex);
            switch (c) {
            case '(':
                nextIndex = parseParenthesis(node, context, text, txtStart, nextIndex, valueType);
                if (nextIndex <= textLen) {
                    nextIndex = parseNext(node, text, txtStart, nextIndex, valueType);
                }
                break;
            case '{':
                nextIndex = parseHintBlock(node, context, text, txtStart, nextIndex + 1);
                if (nextIndex <= textLen) {
                    nextIndex = parseNext(node, text, txtStart, nextIndex, valueType);
                }
                break;
            case '[':
                nextIndex = parseField(node, context, text, txtStart, nextIndex + 1, null);
                if (nextIndex <= textLen) {
                    nextIndex = parseNext(node, text, txtStart, nextIndex, valueType);
                }
                break;
            case '$':
                nextIndex = parseDollarVariable(valueType, node, context, text, txtStart, nextIndex + 1);
                if (nextIndex <= textLen) {
                    nextIndex = parseNext(node, text, txtStart, nextIndex, valueType);
                }
                break;
            case '\u201C':
                nextIndex = parseQuote(node, text, txtStart, nextIndex);
                if (nextIndex <= textLen) {
                    nextIndex = parseNext(node, text, txtStart, nextIndex, valueType);
                }
                break;
            // '-' and '.' start a number here, so a minus where an operand is expected is read as
            // a sign.
            case '-':
            case '.':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                nextIndex = parseNumber(node, text, txtStart, nextIndex);
                if (nextIndex <= textLen) {
                    nextIndex = parseNext(node, text, txtStart, nextIndex, valueType);
                }
                break;
            default:
                // Any letter starts a function name; an unknown name adds no token.
                if (Character.isLetter(c)) {
                    nextIndex = parseFunction(node, context, text, txtStart, nextIndex, valueType);
                    if (nextIndex <= textLen) {
                        nextIndex = parseNext(node, text, txtStart, nextIndex, valueType);
                    }
                } else if (Character.isWhitespace(text.charAt(nextIndex))) {
                    marks[txtStart + nextIndex] = WHITE_SPACE;
                    nextIndex++;
                } else if (nextIndex <= textLen) {
                    nextIndex = parseNext(node, text, txtStart, nextIndex, valueType);
                }
            }
        }
    }

    /*
     * Copy Quoted text
     */
    private static int copyQuoted(StringBuilder rtn, CharSequence text, int index) {
        int textLen = text.length();
        for (; index < textLen; index++) {
            char c = text.charAt(index);
            rtn.append(c);
            if (c == '\u201C') {
                return index;
            }
        }
        return index;
    }

    /**
     * Reads the name up to '(' and looks it up; an unknown name returns the index of '(' (or text
     * end) with nothing marked or added. For a known command the name is marked as a numeric or
     * text function start by expression kind and resultType, '(' gets the command's argument
     * token, and each argument is parsed into its own ListToken before a FunctionValue is added.
     * In kinds other than NUMBER, BOOLEAN and TEXT nothing is marked, but arguments are still
     * parsed.
     */
    private int parseFunction(ListToken node, FormulaPhase context, CharSequence text, int txtStart, int nextIndex,
            final ValueKind valueType) {
        StringBuilder sb = new StringBuilder();
        int nameEnd = readFunctionName(sb, text, nextIndex);
        MathCommand cmd = findFunction(sb.toString());
        if (cmd == null) {
            return nameEnd;
        }

        switch (valueType) {
        case PARENT:
            throw new IllegalArgumentException("readCmd.curType=" + valueType);
        case NUMBER:
            // In a NUMBER expression a command whose resultType is 2 is refused the same way as an
            // unknown name.
            if (cmd.resultType == 2) {
                return nameEnd;
            }
            fillMark(txtStart, nextIndex, nameEnd, NUM_FUNCTION_START);
            // The character at nameEnd is the '(' that follows the name.
            marks[txtStart + nameEnd] = cmd.getArgToken(valueType);
            break;
        case BOOLEAN:
            if (cmd.resultType == 2) {
                fillMark(txtStart, nextIndex, nameEnd, TEXT_FUNCTION_START);
            } else {
                fillMark(txtStart, nextIndex, nameEnd, NUM_FUNCTION_START);
            }

            marks[txtStart + nameEnd] = cmd.getArgToken(ValueKind.TEXT);
            break;
        case TEXT:
            fillMark(txtStart, nextIndex, nameEnd, TEXT_FUNCTION_START);
            marks[txtStart + nameEnd] = cmd.getArgToken(valueType);
            break;
        default:
        }

        // Argument lists are built even when node is null, but they are attached to the tree only
        // when it is not.
        final ArrayList<ListToken> options = new ArrayList<>();

        nextIndex = parseArguments(options, sb, context, text, txtStart, nameEnd + 1,
                cmd, valueType);
        if (node != null) {
            node.addToken(new FunctionValue(cmd, options, valueType));
        }
        return nextIndex;
    }

    /**
     * nextIndex is just past '('. Each argument is cut out by readArgument and parsed at its
     * absolute offset: as a field body when its kind is FIELD, with the function's kind choosing
     * the field kind, and otherwise as an expression of the argument's own kind. Example: for
     * f(1,2) with two arguments, the first is read at 2, the comma at 3 gets the second argument's
     * comma mark, the second is read at 4, and the ')' at 5 is marked as the function end,
     * returning 6.
     */
    private int parseArguments(final ArrayList<ListToken> options, StringBuilder sb,
            FormulaPhase context, CharSequence text, int txtStart, int nextIndex, MathCommand cmd,
            final ValueKind valueType) {
        char c;
        ListToken arg;
        String str;
        int strLen;
        final int argCount = cmd.argCount();
        // Commands without arguments consume only a directly following ')'.
        if (argCount <= 0) {
            if (text.length() > nextIndex && text.charAt(nextIndex) == ')') {
                marks[txtStart + nextIndex] = cmd.getFunctionEnd(valueType);
                nextIndex++;
            }
            return nextIndex;
        }

        ValueKind arg_type = cmd.resolveArgType(0, valueType);
        for (int j = 0; j < argCount; j++) {
            readArgument(sb, text, nextIndex);
            arg = new ListToken();
            options.add(arg);
            str = sb.toString();
            if (arg_type == ValueKind.FIELD) {
                parseFieldBody(arg, context, str, txtStart + nextIndex, valueType);
            } else {
                parseExpression(arg, context, str, txtStart + nextIndex, arg_type);
            }
            strLen = str.length();
            nextIndex += strLen;
            // The argument ran to the end of the text, so there is no ')' to mark.
            if (text.length() <= nextIndex) {
                return nextIndex;
            }

            c = text.charAt(nextIndex);
            if (c == ',') {
                // A comma after the last expected argument is marked as a plain numeric or text
                // comma and ends the function, leaving the rest to the caller.
                if (j + 1 >= argCount) {
                    if (valueType == ValueKind.TEXT) {
                        marks[txtStart + nextIndex] = TEXT_COMMA;
                    } else {
                        marks[txtStart + nextIndex] = NUM_COMMA;
                    }
                    return nextIndex + 1;
                }

                // Use next argument type
                arg_type = cmd.resolveArgType(j + 1, valueType);
                // Each later argument's kind is resolved at its comma, and the comma is marked
                // with that kind's comma token.
                marks[txtStart + nextIndex] = arg_type.getComma();
                nextIndex++;

            } else if (c == ')') {
                marks[txtStart + nextIndex] = cmd.getFunctionEnd(valueType);
                return nextIndex + 1;
            }
        }

        if (text.length() > nextIndex && text.charAt(nextIndex) == ')') {
            marks[txtStart + nextIndex] = cmd.getFunctionEnd(valueType);
            nextIndex++;
        }
        return nextIndex;
    }

    /*
     * Get a function name
     */
    private static int readFunctionName(StringBuilder sb, CharSequence text, int index) {
        int length = text.length();
        for (; index < length; index++) {
            char c = text.charAt(index);
            if (c == '(') {
                return index;
            }
            sb.append(c);
        }
        return index;
    }

    /**
     * Resolves the bracketed name and marks it from '[' to ']'. With a form, the named item must
     * exist, be read-only, be optional and have a value kind; any failed rule throws
     * IllegalArgumentException naming the field. ft, when given, overrides the field's own kind
     * for both marks and token.
     */
    private int parseField(ListToken node, FormulaPhase context, CharSequence text, int txtStart, int nextIndex,
            final ValueKind ft) {
        FormField item;
        final String name = readBracketName(text, nextIndex);
        final int name_length = name.length();
        final int endIndex = name_length + nextIndex + 1;
        // Without a form, the name is matched against each field's hint and the field's label
        // becomes the token's text; no ValueSource is attached to this token.
        if (form == null) { // Use virtual form
            item = null;
            String clip = name.toString();
            for (FormField fi : fields) {
                if (fi.getHint().equals(clip)) {
                    item = fi;
                    break;
                }
            }
            if (item == null) {
                throw new IllegalArgumentException("Field " + name
                        + " not found in form.(readField_B)");
            }
            final String hint = item.getLabel();
            if (hint == null) {
                throw new IllegalArgumentException("Field " + name
                        + " not found in form.(readField_C)");
            }
            final ValueKind fieldType = ft == null ? item.getFieldType() : ft;
            markValueType(txtStart, nextIndex, endIndex, fieldType);

            if (node != null) {
                node.addToken(new FieldToken(hint, fieldType, clip));
            }
            return endIndex;
        }
        BaseField field = form.findItemByName(name);
        if (field == null) {
            throw new IllegalArgumentException("Field " + name + " not found in form. (readField_A)");
        }
        if (!field.isReadOnlyField()) {
            throw new IllegalArgumentException("Field " + name + " not allowed in equation.");
        }

        if (!field.isOptional()) {
            throw new IllegalArgumentException("Field " + name + " without remote connection.");
        }
        final ValueKind fieldType = ft == null ? field.getValueType() : ft;

        if (fieldType == null) {
            throw new IllegalArgumentException("Field " + name + " without Value Type.");
        }

        markValueType(txtStart, nextIndex, endIndex, fieldType);
        if (node != null) {
            // this.context is the parse's ValueSource, while context is the FormulaPhase parameter
            // that shadows it.
            node.addToken(new FieldToken(field, fieldType, this.context, context));
        }
        return endIndex;
    }

    /**
     * Marks a {name} block from the '{' before nextIndex to its '}' and returns the index past
     * '}', or text length plus one when no '}' follows.
     */
    private int parseHintBlock(ListToken node, FormulaPhase ct, CharSequence text, int txtStart, int nextIndex) {
        String name = readBraceName(text, nextIndex);
        int name_length = name.length();
        int endIndex = name_length + nextIndex + 1;

        markHintName(txtStart, nextIndex, endIndex);

        return endIndex;
    }

    /**
     * Only called on '-', '.' or a digit, so readNumberText returns at least one character and the
     * parser always advances.
     */
    private int parseNumber(ListToken node, CharSequence text, int txtStart, int nextIndex) {
        String strNum = readNumberText(text, nextIndex);
        int resetIndexOfNum = strNum.length() + nextIndex;
        markNumber(strNum, txtStart, nextIndex, resetIndexOfNum);
        if (node != null) {
            node.addToken(new LiteralValue(strNum));
        }
        return resetIndexOfNum;
    }

    /**
     * Accepts digits, one '.', and '-' only as the first character, stopping at anything else.
     * Example: -3.5.2 yields -3.5, and a '-' followed by a non-digit yields just -, which becomes
     * a one-character literal.
     */
    private static String readNumberText(CharSequence text, int nextIndex) {
        final StringBuilder sb = new StringBuilder();
        final int length = text.length();
        int iHasPoint = 0;
        char c;
        for (int i = nextIndex; i < length; i++) {
            c = text.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            } else {
                if (c == '.' && iHasPoint == 0) {
                    iHasPoint++;
                    sb.append(c);
                } else {
                    if (c == '-' && i == nextIndex) {
                        sb.append(c);
                    } else {
                        break;
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Marks '(' by expression kind, parses the body up to the matching ')' into a new child
     * ListToken at its absolute offset, then marks the ')' through setMark. Example: (12)+1 at 0
     * reads body 12 from 1, returns 1 + 2 + 1 = 4 and marks index 3 as the end. With no ')' the
     * result is text length plus one and no end is marked.
     */
    private int parseParenthesis(ListToken node, FormulaPhase context, CharSequence text, int txtStart, int nextIndex,
            final ValueKind valueType) {

        switch (valueType) {
        case NUMBER:
            marks[txtStart + nextIndex] = START_NUM_PREN;
            break;
        case BOOLEAN:
            marks[txtStart + nextIndex] = START_BOOL_PREN;
            break;
        case TEXT:
            marks[txtStart + nextIndex] = START_TEXT_PREN;
            break;
        default:
        }

        // (
        nextIndex++;
        // In mark-only mode nd stays null, so the body adds no tokens.
        ListToken nd = null;
        if (node != null) {
            nd = new ListToken();
            node.addToken(nd);
        }
        final String body = readParenthesized(text, nextIndex);
        parseExpression(nd, context, body, txtStart + nextIndex, valueType);
        // Step past the body and its closing ')'.
        nextIndex = nextIndex + body.length() + 1;

        if (nextIndex <= text.length()) {
            switch (valueType) {
            case NUMBER:
                setMark(txtStart + nextIndex - 1, END_NUM_PREN);
                break;
            case BOOLEAN:
                setMark(txtStart + nextIndex - 1, END_BOOL_PREN);
                break;
            case TEXT:
                setMark(txtStart + nextIndex - 1, END_TEXT_PREN);
                break;
            default:
            }
        }
        return nextIndex;
    }

    /**
     * Rejects a PARENT equation kind, resets marks, starts a fresh rootNode and parses the whole
     * text as an expression of the equation's kind.
     */
    public void parse(ValueSource entry, FormulaPhase cont, Equation cond) {
        if (cond.context == ValueKind.PARENT) {
            throw new IllegalStateException("Parse VALUE_TYPE " + cond.context);
        }
        ensureMarks(cond.length() + 1);
        rootNode = new ListToken();
        parseRequest(rootNode, entry, cont, cond);
    }

    /*
     * Marks the equation text without building a token tree.
     */
    public void parseMain(Equation cond) {
        // Unlike parse(), this does not check the equation kind for PARENT before parsing.
        ensureMarks(cond.length() + 1);
        parseRequest(null, null, FormulaPhase.MAIN, cond);
    }
}
