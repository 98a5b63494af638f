/*
 * Edits a spannable equation text in response to typed keys, pasted text, backward deletes and
 * structured inserts such as functions, field references, variables and text literals, and marks
 * parts of the text with MathSpan styling. Each decision is delegated to one EquationEditor built
 * from the form's fields and values. Most public methods reload that editor from the current text,
 * ask it about the tokens around a cursor or the insertions allowed there, and then change the
 * Editable. isInsertable stores in insertState the one outcome that every checked position agreed
 * on, and onTextInserted reads that state afterwards, so the two run in that order. The private
 * removal helpers query the editor without reloading it, so they depend on the caller having
 * reloaded it first.
 */
package com.garvalio.formula;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.widget.EditText;

import com.garvalio.common.MathCommand;
import com.garvalio.common.MathSpan;
import com.garvalio.common.SpanType;
import com.garvalio.common.FormField;
import com.garvalio.common.ValueSource;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.BaseField;
import com.garvalio.formula.token.OperatorToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for manipulating an android Editable that represents an equation
 */
public class FormulaTextHelper {
  /**
   * Slot indices into the two-element Token arrays that fillDisplayTokens fills. checkStep, the
   * is...Prev and isCurrOperand helpers, and the cursor fix-up in onTextInserted all read the pair
   * through these indices.
   */
  public static int PREV_INDEX = 0;
  public static int CURR_INDEX = 1;
  
  /**
   * Returned by getInsertActionAt. canAddValue maps each constant to the ValueKind whose accepts()
   * decides whether the field may take the value. SKIP rejects the value outright.
   */
  public enum AddKind {
    ADD_NUM_VALUE,
    ADD_TEXT_VALUE,
    ADD_BOOL_VALUE,
    ADD_TEXT_FIELD,
    ADD_NUM_FIELD,
    ADD_PIC_FIELD,
    ADD_ANY_VALUE,
    SKIP
  }
  
  /**
   * checkStep assigns every constant here except FAIL. onTextInserted reshapes the text only for
   * NEW_TEXT, NEW_TEXT_PLUS and JUMP_INTO_TEXT, and uses the stored outcome again to correct the
   * cursor.
   */
  public enum ParseOutcome {
    TEXT, NUMBER, NEW_TEXT, NEW_TEXT_PLUS, JUMP_INTO_TEXT, FAIL
  }
  
  /**
   * 'x' and 'X' count as operators as well, so a single typed x takes the operator shortcut in
   * isInsertable instead of the per-position checks.
   */
  private boolean isOperatorChar(char key) {
    return key == '-' ||
           key == '+' ||
           key == '/' ||
           key == '*' ||
           key == 'x' ||
           key == 'X' ||
           key == '%';
  }
  
  /**
   * Null until the first accepted position in a check. isInsertable resets it on every call, and
   * acceptState fixes it to the first outcome it sees.
   */
  private ParseOutcome insertState;
  private EquationEditor parser;
  private Context context;
  
  public FormulaTextHelper(Context context, 
                           Map<String, FormEntry> fieldValues, 
                           List<FormField> fields) 
  {
    this.context = context;
    // One parser serves every call on this helper. Its state is whatever text it was last reloaded
    // from, not necessarily the current editable.
    parser       = new EquationEditor(fields, fieldValues);
  }
  
  /**
   * add function text to the string, optionally followed by an opening paren and argument hints
   */
  private int insertFunctionToken(Editable str,
                                  ValueKind type,
                                  MathCommand command,
                                  boolean attachParenn,
                                  boolean addHints,
                                  int start) 
  {
    String fun = command.getSyntax();
    // Computed before removeTokenBefore edits the text, because the parser still describes the
    // text as it was before the removal.
    boolean isTokenStart = isNotTokenAt(start, command.getArgToken(type));
    start = removeTokenBefore(str, start, command.getArgToken(type));
    
    str.insert(start, fun);
    // The command span is skipped when there is no context. insertHintToken sets its span without
    // this check.
    if (context != null) {
      str.setSpan(new MathSpan(context, SpanType.COMMAND, null), start, start + fun.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    // Despite the name, this is the cursor offset to return: the end of the command name, plus one
    // when a paren follows. For example, "SUM" inserted at 4 gives 7, or 8 with "(".
    int length = fun.length() + start;
    if (attachParenn) {
      start += fun.length();
      length++;
      // Hints are added only when no matching function token was just replaced. With two arguments
      // this builds "SUM({a},{b})". With one argument the loop is skipped and a single hint is
      // written.
      if (addHints && isTokenStart) {
        str.insert(start++, "(");
        int count = command.argCount();
        for (int i = 1; i < count; i++) {
          start = insertHintToken(str, start, command.getArgLabel(context, i - 1));
          str.insert(start++, ",");
        }
        start = insertHintToken(str, start, command.getArgLabel(context, count - 1));
        // start is not advanced past ")", and the returned length still points just after "(", so
        // the cursor lands on the first hint.
        str.insert(start, ")");
      }
      else {
        str.insert(start, "(");
      }
    }
    return length;
  }
  
  /**
   * Writes the hint in braces and spans the whole braced run, hence the +2. For example, hint "x"
   * at 5 gives "{x}" spanning 5..8, and the method returns 8, just past the closing brace.
   */
  private int insertHintToken(Editable str, int start, String hint) {
    str.insert(start, "{" + hint + "}");
    str.setSpan(new MathSpan(context, SpanType.HINT, hint), start, 
                hint.length() + start + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    start += hint.length() + 2;
    return start;
  }
  
  /**
   * Only '&', '|' and '!' get a span. The '!' span covers two characters because callers insert
   * "!=" for that key.
   */
  private void applyOperatorSpan(char key, int start, Editable editable) {
    switch (key) {
      case '&':
        editable.setSpan(new MathSpan(context, SpanType.OPERATOR, "AND"), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        break;
      case '|':
        editable.setSpan(new MathSpan(context, SpanType.OPERATOR, "OR"), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        break;
      case '!':
        editable.setSpan(new MathSpan(context, SpanType.OPERATOR, "!="), start, start + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        break;
    }
  }
  
  public static Editable formatEditable(Activity activity, 
                                        CharSequence sequence, 
                                        Map<String, FormEntry> fieldValues, 
                                        List<FormField> fields, 
                                        Editable editable, 
                                        ValueKind type) 
  {
    // Empty or null input yields null. Otherwise a fresh helper formats into a new Editable, which
    // is returned whatever applyFormula reports.
    if (!TextUtils.isEmpty(sequence)) {
      Editable formattedStr = Editable.Factory.getInstance().newEditable("");
      FormulaTextHelper formulaHelper = new FormulaTextHelper(activity, fieldValues, fields);
      formulaHelper.applyFormula(formattedStr, sequence, type);
      return formattedStr;
    }
    return null;
  }

  /**
   * One pass over the text. inText switches between -1 (outside) and 1 (inside) at each curly
   * quote. Outside quotes, $name$ gets a VARIABLE span and [name] a FIELD span, each including its
   * delimiters. For example, "[a]+$b$" gets FIELD 0..3 and VARIABLE 4..7.
   */
  public static SpannedString highlightText(Context context, String text) {
    if (!TextUtils.isEmpty(text)) {
      SpannableString spanStr = new SpannableString(text);
      int inText = -1;
      int varTagStart = -1;
      int fieldStart = 0;
      for (int i = 0, length = spanStr.length(); i < length; i++) {
        char key = spanStr.charAt(i);
        switch (key) {
          case '“' : 
            // The opening and closing quote are the same character, so every occurrence flips the
            // state.
            inText = inText * -1;
            break;
          case '$' :
            if (inText == -1) {
              // The first '$' records the start and the second closes the pair. varTagStart is
              // then cleared for the next variable.
              if (varTagStart < 0) {
                varTagStart = i;
              }
              else {
                String fieldText = spanStr.subSequence(varTagStart + 1, i).toString();
                spanStr.setSpan(new MathSpan(context, SpanType.VARIABLE, fieldText), varTagStart, 
                                fieldText.length() + varTagStart + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                varTagStart = -1;
              }
            }
            break;
          case '[' :
            if (inText == -1) {
              fieldStart = i;
            }
            continue;
          case ']' :
            if (inText == -1) {
              String fieldText = spanStr.subSequence(fieldStart + 1, i).toString();
              spanStr.setSpan(new MathSpan(context, SpanType.FIELD, fieldText), fieldStart, 
                              fieldText.length() + fieldStart + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } 
        }
      }
      // Returns an immutable copy that keeps the spans.
      return SpannedString.valueOf(spanStr);
    }
    return null;
  }
  
  private void deleteValueBefore(Editable editable, int start) {
    // The parser reports how many characters of the value end at start, and exactly that run is
    // removed.
    int skipLength = parser.countSkippableBefore(start);
    editable.delete(start - skipLength, start);
  }

  private int deleteFunctionBefore(Editable editable, int start) {
    // Deletes from the expression start through the matching end character inclusive, then returns
    // the start so callers can insert at the vacated spot.
    int tokenStart = parser.findExpressionStart(start);
    start = parser.findMatchingEnd(tokenStart);
    editable.delete(tokenStart, start + 1);
    return tokenStart;
  }

  /**
   * Clears what sits at the cursor before an insert, and returns where the insert should go.
   * Positions come from the parser's last reload.
   */
  private int removeTokenBefore(Editable editable, int start, Token type) {
    Token before = parser.findNextParenOpen(start);
    if (before != null) {
      // Identity comparison. When the open paren belongs to the same token kind, the whole
      // expression through its paren end is replaced. A null type, as passed by the field, text
      // and variable inserts, never matches a found token, so those inserts take the
      // deleteFunctionBefore path.
      if (before == type) {
        start = parser.findExpressionStart(start);
        editable.delete(start, parser.findParenEnd(start) + 1);
      }
      else {
        start = deleteFunctionBefore(editable, start);
      }
    }
    else if (parser.isSkippableAt(start)){
      int tokenStart = parser.findSkippableStart(start);
      editable.delete(tokenStart, parser.skipSkippable(start));
      start = tokenStart;
    }
    return start;
  }
  
  private boolean isNotTokenAt(int start, Token type) {
    Token before = parser.findNextParenOpen(start);
    // True when no open paren is found or it belongs to a different token.
    return before == null ? true : before != type; 
  }
  
  /**
   * The first call fixes the outcome. Later calls pass only if they agree with it, so a
   * multi-character insert must be classified the same way at every position.
   */
  private boolean acceptState(ParseOutcome state) {
    if (insertState == null) {
      insertState = state;
      return true;
    }
    return insertState == state;
  }
  
  /**
   * Judges one cursor position and returns false to reject the whole insert. The branches are
   * ordered: an opening quote at the cursor is checked first, then a value on both sides, and only
   * then the numeric or text rules.
   */
  private boolean checkStep(Token[] tokens, boolean singleCharInsert, ValueKind type) {
    // do not allow new text if already in a text
    if (tokens[CURR_INDEX] == Token.QUOTE_START) {
      // Only a TEXT field may continue inside the existing text. Every other kind is refused here.
      if (type == ValueKind.TEXT) {
        return acceptState(ParseOutcome.JUMP_INTO_TEXT);
      }
      else {
        return false;
      }
    }
    else if (isBothValue(tokens)) {
      // A position between two values is accepted as TEXT, an outcome that onTextInserted leaves
      // unchanged.
      return acceptState(ParseOutcome.TEXT);
    }
    else if (singleCharInsert) {
      // numeric input
      if (isEmptyPrev(tokens) || 
          tokens[PREV_INDEX].isQuote() ||
          isBothQuoted(tokens)) {
        return acceptState(ParseOutcome.NUMBER);
      }
      else if (tokens[CURR_INDEX].isQuote()) {
        return acceptState(ParseOutcome.NUMBER);
      }
      else if (
          (tokens[PREV_INDEX].isExpressionEnd() || tokens[PREV_INDEX].isTextEnd() || isNumericPrev(tokens)) &&
          (isCurrOperand(tokens) || tokens[CURR_INDEX].isNumValue()
          )) {
        return acceptState(ParseOutcome.NUMBER);
      }
    }
    else {
      // text input
      if (
        (isEmptyPrev(tokens) && tokens[CURR_INDEX].isTextStart()) || // new empty string
        tokens[CURR_INDEX].isAction() ||
        tokens[CURR_INDEX].isTextEnd()) 
      {
        return acceptState(ParseOutcome.NEW_TEXT_PLUS);
      }
      else if (isEmptyPrev(tokens)|| // string is base case
               isTextOpPrev(tokens) && isCurrOperand(tokens)) // operand ends operator sequence, starts string
      {
        return acceptState(ParseOutcome.NEW_TEXT);
      }
    }
    return false;
  }

  private boolean isNumericPrev(Token[] tokens) {
    return tokens[PREV_INDEX].isNumeric() || tokens[PREV_INDEX].isNumValue();
  }

  private boolean isEmptyPrev(Token[] tokens) {
    return tokens[PREV_INDEX] == Token.EMPTY;
  }

  private boolean isCurrOperand(Token[] tokens) {
    return tokens[CURR_INDEX].isOperand();
  }

  private boolean isBothQuoted(Token[] tokens) {
    return tokens[PREV_INDEX].isQuote() && tokens[CURR_INDEX].isQuote();
  }

  private boolean isBothValue(Token[] tokens) {
    return tokens[PREV_INDEX].isValue() && tokens[CURR_INDEX].isValue();
  }

  private boolean isTextOpPrev(Token[] tokens) {
    return tokens[PREV_INDEX] == Token.TEXT_OP;
  }
  
  
  public static boolean containsCategory(Set<EquationToken> tokens, EquationToken category) {
    return tokens.contains(category);
  }
  
  /**
   * Applies a typed key at the given index and returns the number of characters the cursor moves.
   */
  public int insertCharacter(char key, Equation equation, int index, ValueKind fieldType) {
    EditAction action = classifyKey(key, equation, index, fieldType);
    Editable editable = equation.getEditable();
    switch (action) {
      case INSERT:
        editable.insert(index, String.valueOf(key));
        return 1;
      case INSERT_NEW_TEXT:
        // A typed quote opens an empty text "““" and returns 1, which leaves the cursor between
        // the two quotes.
        if (key == '\u201c') {
          editable.insert(index, String.valueOf(key) + String.valueOf(key));
          return 1;
        }
        // Any other key starts a quoted text. For example, 'a' becomes “a“ and the cursor moves 3,
        // past the closing quote.
        editable.insert(index, "\u201c" + String.valueOf(key) + "\u201c");
        return 3;
      case INSERT_ACTION:
        if (key == '!') {
          // '!' is written as "!=" and spanned as one two-character operator.
          editable.insert(index, "!=");
          applyOperatorSpan(key, index, editable);
          return 2;
        }
        editable.insert(index, String.valueOf(key));
        applyOperatorSpan(key, index, editable);
        return 1;
      case OVERWRITE_ACTION:
        // The operand characters already at index are removed before the new operator is written
        // in their place.
        editable.delete(index, parser.countOperandTokens(index) + index);
        if (key == '!') {
          editable.insert(index, "!=");
        }
        else {
          editable.insert(index, String.valueOf(key));
        }
        applyOperatorSpan(key, index, editable);
        return key == '!' ? 2 : 1;
      case OVERWRITE_VALUE: {
        // The whole skippable token around index is replaced by the key. The write starts at the
        // token's start, not at index.
        int valueStart = parser.findSkippableStart(index);
        editable.delete(valueStart, parser.skipSkippable(index));
        if (key == '\u201c') {
          editable.insert(valueStart, String.valueOf(key) + String.valueOf(key));
        }
        else {
          editable.insert(valueStart, String.valueOf(key));
        }
        return 1;
      }
      case OVERWRITE_FUNCTION: {
        int functionStart = deleteFunctionBefore(editable, index);
        if (key == '\u201c') {
          editable.insert(functionStart, String.valueOf(key) + String.valueOf(key));
        }
        else {
          editable.insert(functionStart, String.valueOf(key));
        }
        return 1;
      }
      case JUMP_IN_TEXT:
        // The key is written one character after index, past the quote there. Returning 2 moves
        // the cursor over both the quote and the key.
        editable.insert(index + 1, String.valueOf(key));
        return 2;
      default:
        return 0;
    }
  }
  
  public int insertBracketedField(Editable editable, String name, int start) {
    // Relies on the parser having been reloaded by the caller. Returns where the bracket starts,
    // not its end.
    int at = removeTokenBefore(editable, start, null);
    editable.insert(at, "[" + name + "]");
    return at;
  }
  
  public int insertTextLiteral(Editable editable, String value, int start) {
    int at = removeTokenBefore(editable, start, null);
    editable.insert(at, "\u201c" + value + "\u201c");
    return at;
  }
  
  public int insertVariableText(Editable editable, String name, int start) {
    int at = removeTokenBefore(editable, start, null);
    editable.insert(at, "$" + name + "$");
    return at;
  }
  
  /**
   * Checks text inserted into the editor, converts it into quoted text where needed and
   * moves the cursor of the given EditText accordingly.
   */
  public boolean onTextInserted(Editable editable, 
                                String text, 
                                EditText editText, 
                                ValueKind type, 
                                int start, 
                                int count, 
                                CharSequence source, 
                                int sourceStart, 
                                int sourceCount) 
  {
    CharSequence inserted;
    boolean isNumeric;
    boolean isOperator;
    if (sourceCount > 0) {
      inserted = source.subSequence(sourceStart, sourceStart + sourceCount);
      if (sourceCount == 1) {
        char key = inserted.charAt(0);
        // multiplication and division signs are replaced by their ascii operators
        if (key == '\u00d7') {
          key = '*';
          inserted = "*";
        }
        if (key == '\u00f7') {
          key = '/';
          inserted = "/";
        }
        // Only a single character can count as an operator.
        isOperator = isOperatorChar(key);
      }
      else {
        isOperator = false;
      }
      // Numeric means every character is a digit, '-' or '.'. With nothing inserted the input
      // counts as numeric and not as an operator.
      isNumeric = true;
      for (int i = 0; i < inserted.length(); i++) {
        char key = inserted.charAt(i);
        if (!Character.isDigit(key) && key != '-' && key != '.') {
          isNumeric = false;
          break;
        }
      }
    }
    else {
      inserted = null;
      isNumeric = true;
      isOperator = false;
    }
    // Sets insertState as a side effect. Everything below branches on it.
    if (isInsertable(text, start, count, isNumeric, isOperator, type)) {
      if (inserted != null) {
        // Curly quotes in the inserted range are replaced by straight quotes. The positions are
        // sourceStart + i in the editable, so source and editable offsets are expected to line up.
        for (int i = 0; i < inserted.length(); i++) {
          if (inserted.charAt(i) == '\u201c') {
            int at = sourceStart + i;
            editable.replace(at, at + 1, "\"");
          }
        }
      }
      if (insertState == ParseOutcome.JUMP_INTO_TEXT && inserted != null) {
        int next = sourceStart + 1;
        // Puts an opening quote at sourceStart and rewrites the inserted text right after it.
        editable.replace(sourceStart, next, String.valueOf('\u201c'));
        editable.replace(next, inserted.length() + next, inserted);
      }
      if (insertState == ParseOutcome.NEW_TEXT) {
        // The closing quote goes in first so that sourceStart still marks the start. For example,
        // "ab" at 3 becomes “ab“ spanning 3..7.
        editable.insert(sourceStart + sourceCount, String.valueOf('\u201c'));
        editable.insert(sourceStart, String.valueOf('\u201c'));
      }
      if (insertState == ParseOutcome.NEW_TEXT_PLUS) {
        int end = sourceStart + sourceCount;
        // "+" is inserted at end, then a quote at the same end, pushing "+" after it. With the
        // opening quote added, "ab" becomes “ab“+.
        editable.insert(end, "+");
        editable.insert(end, String.valueOf('\u201c'));
        editable.insert(sourceStart, String.valueOf('\u201c'));
      }
      if (editText != null) {
        // Reparses the edited text so the tokens around the new cursor reflect the added quotes.
        parser.reloadFromText(new Equation(editable, type));
        Token[] tokens = new Token[2];
        int selectionStart = editText.getSelectionStart();
        parser.fillDisplayTokens(tokens, selectionStart, type);
        ParseOutcome outcome = insertState;
        if (outcome != null) {
          switch (outcome) {
            case JUMP_INTO_TEXT:
              if (inserted != null) {
                editText.setSelection(selectionStart + inserted.length());
              }
              break;
            case FAIL:
            case NEW_TEXT:
              if (tokens[PREV_INDEX] == Token.QUOTE_END) {
                // When a closing quote is just before the cursor, step back one to stay inside the
                // new text.
                editText.setSelection(selectionStart - 1);
              }
              break;
            case NEW_TEXT_PLUS:
              if (tokens[PREV_INDEX] == Token.TEXT_OP) {
                // Steps back over the "+" and the closing quote.
                editText.setSelection(selectionStart - 2);
              }
              break;
            default:
              break;
          }
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * Parses the sequence and writes its formatted nodes into the editable.
   * @return false if the sequence could not be parsed
   */
  public boolean applyFormula(Editable editable, CharSequence sequence, ValueKind type) {
    if (!TextUtils.isEmpty(sequence)) {
      try {
        parser.loadTree(null, BaseField.FormulaPhase.VALIDATE, new Equation(sequence.toString(), type));
        ArrayList<com.garvalio.formula.token.Token> nodes = parser.getRootChildren();
        Equation equation = new Equation(editable, type);
        for (com.garvalio.formula.token.Token node : nodes) {
          node.insert(this, equation, true, type);
        }
        return true;
      }
      catch (IllegalArgumentException iae) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Decides how a typed key is applied to the equation at the given index.
   */
  public EditAction classifyKey(char key, 
                                Equation equation, 
                                int index, 
                                ValueKind fieldType) 
  {
    // A zero key is never applied.
    if (key == 0) {
      return EditAction.SKIP;
    }
    // Category markers in the allowed set are expanded into the concrete character tokens they
    // permit, and the rules below match against the expanded set.
    Set<EquationToken> allowedTokens = getAllowedTokens(equation, index, fieldType);
    EquationToken token   = EquationEditor.charToToken(key);
    
    if (containsCategory(allowedTokens, EquationToken.ALL_TEXT_c)) {
      Collections.addAll(allowedTokens, EquationToken.COMPANION.getSymbols());
    }
    if (containsCategory(allowedTokens, EquationToken.NEW_NUM_VALUE_v)) {
      Collections.addAll(allowedTokens, EquationToken.COMPANION.getNumberParts());
    }
    if (containsCategory(allowedTokens, EquationToken.NEW_TEXT_VALUE_v)) {
      Collections.addAll(allowedTokens, EquationToken.COMPANION.getSymbols());
    }
    if (containsCategory(allowedTokens, EquationToken.NUM_OP_v)) {
      Collections.addAll(allowedTokens, EquationToken.COMPANION.getMathOps());
    }
    if (containsCategory(allowedTokens, EquationToken.TEXT_OP_v)) {
      Collections.addAll(allowedTokens, EquationToken.PLUS_c);
    }
    if (containsCategory(allowedTokens, EquationToken.BOOL1_OP_v)) {
      Collections.addAll(allowedTokens, EquationToken.COMPANION.getBoolOps());
    }
    if (containsCategory(allowedTokens, EquationToken.BOOL2_OP_v)) {
      Collections.addAll(allowedTokens, EquationToken.EQUALS_c);
    }

    // Character is a single token type and is allowed here
    if (allowedTokens.contains(token)) {
      // An opening paren that is allowed is always a plain insert.
      if (token == EquationToken.START_PREN_c) {
        return EditAction.INSERT;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_NUM_FUN_f) && token.isNumberPart()) {
        return EditAction.OVERWRITE_FUNCTION;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_TEXT_FUN_f) && token.isSymbol()) {
        return EditAction.OVERWRITE_FUNCTION;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_NUM_FIELD_f) && token.isNumberPart()) {
        return EditAction.OVERWRITE_VALUE;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_TEXT_FIELD_f)) {
        return EditAction.OVERWRITE_VALUE;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_HINT_f)) {
        return EditAction.OVERWRITE_VALUE;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_TEXT_OP_f) && token.isPlus()) {
        return EditAction.OVERWRITE_ACTION;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_NUM_OP_f) && token.isMathOp()) {
        return EditAction.OVERWRITE_ACTION;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_BOOL_SEP_f) && token.isBoolSep()) {
        return EditAction.OVERWRITE_ACTION;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_BOOL_OP1_f) && token.isBoolOp()) {
        return EditAction.OVERWRITE_ACTION;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_BOOL_OP2_f) && token.isEquals()) {
        return EditAction.OVERWRITE_ACTION;
      }
      else if (containsCategory(allowedTokens, EquationToken.NEW_NUM_VALUE_v) && token.isNumberPart()) {
        return EditAction.INSERT;
      }
      else if (containsCategory(allowedTokens, EquationToken.NUM_OP_v) && token.isMathOp()) {
        return EditAction.INSERT_ACTION;
      }
      else if (containsCategory(allowedTokens, EquationToken.TEXT_OP_v) && token.isPlus()) {
        return EditAction.INSERT_ACTION;
      }
      else if (containsCategory(allowedTokens, EquationToken.BOOL_SEP_c) && token.isBoolSep()) {
        return EditAction.INSERT_ACTION;
      }
      else if (containsCategory(allowedTokens, EquationToken.BOOL1_OP_v) && token.isBoolOp()) {
        return EditAction.INSERT_ACTION;
      }
      else if (containsCategory(allowedTokens, EquationToken.BOOL2_OP_v) && token.isEquals()) {
        return EditAction.INSERT_ACTION;
      }
      else if (token == EquationToken.END_PREN_c) {
        return EditAction.INSERT;
      }
      else if (containsCategory(allowedTokens, EquationToken.JUMP_IN_TEXT_f)) {
        return EditAction.JUMP_IN_TEXT;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_TEXT_f)) {
        return EditAction.OVERWRITE_VALUE;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_NUM_f) && 
               !token.isNumberPart() && fieldType == ValueKind.TEXT) {
        return EditAction.OVERWRITE_VALUE;
      }
      else if (containsCategory(allowedTokens, EquationToken.NEW_TEXT_VALUE_v)) {
        return EditAction.INSERT_NEW_TEXT;
      }
      // Fallback when the key is allowed but no category matched.
      return EditAction.INSERT;

    }
    else if (token.isSymbol()) {
      if (containsCategory(allowedTokens, EquationToken.OW_TEXT_FIELD_f)) {
        return EditAction.OVERWRITE_VALUE;
      }
      else if (containsCategory(allowedTokens, EquationToken.OW_HINT_f)) {
        return EditAction.OVERWRITE_VALUE;
      }
      else if (containsCategory(allowedTokens, EquationToken.NEW_TEXT_VALUE_v)) {
        return EditAction.INSERT_NEW_TEXT;
      }
      else if (containsCategory(allowedTokens, EquationToken.JUMP_IN_TEXT_f)) {
        return EditAction.JUMP_IN_TEXT;
      }
      else if (containsCategory(allowedTokens, EquationToken.ALL_TEXT_c)) {
        return EditAction.INSERT;
      }
    }
    return EditAction.SKIP;
  }
  
  // ============================================== Tree Based Functions ========================================
  public String validateFormula(ValueSource valueSource, Equation formula) {
    // Appends the missing closing parens to the formula itself before parsing. A parse failure
    // returns the exception message instead of the validator's result.
    closeOpenParens(formula);
    try {
      parser.loadTree(valueSource, BaseField.FormulaPhase.VALIDATE, formula);
      return parser.validate(parser.getRoot()); 
    }
    catch(IllegalArgumentException iae) {
      return iae.getMessage();
    }
  }

  
  /**
   * Produced by classifyKey and carried out by insertCharacter.
   */
  public static enum EditAction {
    INSERT,
    INSERT_NEW_TEXT,
    INSERT_ACTION,
    JUMP_IN_TEXT,
    OVERWRITE_ACTION,
    OVERWRITE_FUNCTION,
    OVERWRITE_VALUE,
    SKIP
  }
  
  
  public int insertFunction(Equation equation, MathCommand command, boolean attachParenn, boolean addHints, 
                            int start, ValueKind fieldType, ValueKind valueType) {
  
    // When the value is rejected, start is returned unchanged. Otherwise the cursor offset from
    // insertFunctionToken is returned.
    if (canAddValue(equation, start, fieldType, valueType)) {
      return insertFunctionToken(equation.getEditable(), valueType, command, attachParenn, addHints, start);
    }
    return start;
  }
  public void insertFieldRef(Equation equation, String formstate, String fieldName, int start, ValueKind fieldType, ValueKind valueType) {
    
    if (canAddValue(equation, start, fieldType, valueType)) {
      start = insertBracketedField(equation.getEditable(), fieldName, start);
      MathSpan mathSpan = new MathSpan(context, SpanType.FIELD, formstate);
      // The span data is formstate, not the field name, and it covers the brackets, hence the +2.
      equation.getEditable().setSpan(mathSpan, start, fieldName.length() + start + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } 
  }
  
  
  
  public void applyNode(Equation equation, OperatorToken.Operator operator, ValueKind fieldType) {
    switch (operator) {
      case OR:
      case AND:
      case NOT_EQUALS:
        // These operators go through insertCharacter with only their first character, so for
        // NOT_EQUALS, '!' is expanded to "!=" and each gets its operator span.
        insertCharacter(operator.getSymbol().charAt(0), equation, equation.length(), fieldType);
        break;
      default:
        // Other symbols are typed one character at a time at the end.
        insertString(equation, operator.getSymbol(), fieldType);
        break;
    }
  }
  

  public void closeOpenParens(Equation equation) {
    // Reparses after each appended ")", so one pass runs for each unclosed paren.
    while(needsClosingParen(equation)) {
      equation.getEditable().insert(equation.length(), ")");
    }
  }
  
  private boolean needsClosingParen(Equation editable) {
    parser.reloadFromText(editable);
    return parser.hasUnclosedParen();
  }

  public void insertText(Equation equation, String value, int at, ValueKind fieldType) {
    if (canAddValue(equation, at, ValueKind.TEXT, fieldType)) {
      insertTextLiteral(equation.getEditable(), value, at);
    }
  }
  
  public int insertCharAt(Equation equation, char key, int position, ValueKind fieldType) {
    // Returns the new cursor position, the old one plus insertCharacter's advance.
    return position + insertCharacter(key, equation, position, fieldType);
  }
  
  public void insertChar(Equation equation, char symbol, ValueKind fieldType) {
    insertCharacter(symbol, equation, equation.length(), fieldType);
  }
  
  public void insertString(Equation equation, String symbol, ValueKind fieldType) {
    // Each character is reclassified at the current end, so earlier characters change how later
    // ones are handled.
    for (int i = 0; i < symbol.length(); i++) {
      insertCharacter(symbol.charAt(i), equation, equation.length(), fieldType);
    }
  }
  
  public void insertVariableRef(Equation equation, String name, int at, ValueKind fieldType, ValueKind valueType) {
    if (canAddValue(equation, at, fieldType, valueType)) {
      at = insertVariableText(equation.getEditable(), name, at);
      MathSpan tf = new MathSpan(context, SpanType.VARIABLE, name);
      // The span covers both '$' delimiters.
      equation.getEditable().setSpan(tf, at, name.length() + at + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }
  
  /**
   * Handles a backward delete, returning 0 after most edits and -1 in one case where nothing is
   * deleted. Nothing happens at offset 0.
   */
  public int deleteBackward(Editable editable, int start, ValueKind fieldType) {
    
    if (start > 0) {
      parser.reloadFromText(new Equation(editable, fieldType));
      Token left1 = parser.nextNonSpace(start);
      Token left2 = parser.getTokenBefore(start, fieldType);
      // cases are Token ordinals
      switch (left2.ordinal()) {
        // Removes the characters on both sides of the cursor only when a closing quote sits at
        // start.
        case 59: {
          Token type = parser.tokenAt(start);
          if (Token.QUOTE_END == type) {
            // Pull off the quotes
            editable.delete(start - 1, start + 1);
          }
          break;
        }
        case 9: case 5: case 7: case 4: case 3:
          // One character is removed only when an operand follows, and nothing otherwise.
          if (left1.isOperand()) {
            editable.delete(start - 1, start);
          }
          return 0;
        case 64: case 65: case 66: case 62: case 63: {
          Token next = parser.nextNonSpace(start);
          // Removes one character unless a hint or field follows. Even then, it removes it when a
          // numeric token precedes it and the cursor is not at the end.
          if (next.isOperand() || !next.isHint() && !next.isField()) {
            editable.delete(start - 1, start);
          }
          else if (parser.getTokenBefore(start - 1, fieldType).isNumeric() && start < editable.length()) {
            editable.delete(start - 1, start);
          }
          return 0;
        }
        case 68:
          // Removes the two characters before the cursor unless a hint follows.
          if (!left1.isHint()) {
            editable.delete(start - 2, start);
          }
          return 0;
        case 17: case 20: case 23: case 26: case 29: case 32: case 35: case 38:
          // Removes the whole value that ends at the cursor.
          deleteValueBefore(editable, start);
          return 0;
        case 15: case 16: case 21: case 22: case 24: case 25: case 27: case 28: case 30:
        case 31: case 33: case 34: case 36: case 37: case 18: case 19: case 43: case 51:
          editable.delete(start - 1, start);
          return 0;
        case 42: case 45: case 46: case 47: case 54: case 48: case 49: case 50: case 53:
        case 55: case 56: case 57:
          // Removes the whole function through its matching end.
          deleteFunctionBefore(editable, start);
          return 0;
        case 44: case 52: case 58:
          // When the token before that one ends an expression, the whole function goes. Otherwise
          // only the single character before the cursor is removed.
          if (parser.getTokenBefore(start - 1, fieldType).isExpressionEnd()) {
            deleteFunctionBefore(editable, start);
            return 0;
          }
          // delete the open Prenn on a macro or function
          editable.delete(start - 1, start);
          return 0;
        case 39: case 40: case 41: case 60: case 6: case 10: case 8: case 11:
          editable.delete(start - 1, start);
          return 0;
        case 67:
          editable.delete(start - 1, start);
          return 0;
        case 61:
          // Returns -1 without editing.
          return -1;
        default:
          break;
      }
    }
    return 0;
  }

  public boolean isInsertable(CharSequence equation, 
                              int start, 
                              final int count, 
                              boolean singleCharInsert, 
                              boolean isOperator, 
                              ValueKind type)
  {
    // Resets insertState before checking, so a rejected or shortcut call leaves no stale outcome
    // behind.
    parser.reloadFromText(new Equation(equation.toString(), type));
    insertState = null;

    Token[] tokens = new Token[2];
    // An operator is accepted at once after an end, a quote, a text start, a separator or an
    // action. insertState stays null on this path.
    if (isOperator) {
      parser.fillDisplayTokens(tokens, start, type);
      Token currOp = tokens[PREV_INDEX];
      // end, operator or separator allows a new operator
      if (!isBothQuoted(tokens) && !isBothValue(tokens) && 
          (currOp.isEnd() || currOp.isQuote() || currOp.isTextStart() || currOp.isSeparator() || currOp.isAction())) {
        return true;
      }
    }

    // every position of the inserted range has to be accepted with the same outcome
    for (int cursorEnd = start; cursorEnd < start + count + 1; cursorEnd++) {
      parser.fillDisplayTokens(tokens, cursorEnd, type);

      if (!checkStep(tokens, singleCharInsert, type)) {
        return false;
      }
    }
    return true;
  }

  public boolean canAddValue(Equation equation, int start, ValueKind fieldType, ValueKind valueType) {
    // Reloads first, then maps the parser's verdict through the accepts() of the matching kind.
    parser.reloadFromText(equation);
    AddKind addKind = parser.getInsertActionAt(start, valueType);
    switch (addKind) {
      case ADD_NUM_VALUE:  return ValueKind.NUMBER.accepts(fieldType);
      case ADD_ANY_VALUE:  return true;
      case ADD_TEXT_VALUE: return ValueKind.TEXT.accepts(fieldType);
      case ADD_BOOL_VALUE: return ValueKind.BOOLEAN.accepts(fieldType);
      
      case ADD_TEXT_FIELD: return ValueKind.TEXT_FIELD.accepts(fieldType);
      case ADD_NUM_FIELD:  return ValueKind.NUM_FIELD.accepts(fieldType);
      case ADD_PIC_FIELD:  return ValueKind.PIC_FIELD.accepts(fieldType);
      
      case SKIP:           return false;
    }
    return false;
  }
  
  /**
   * Returns true if the token before the index can be removed by a backward delete
   */
  public boolean canInsertAt(int index, ValueKind fieldType) {
    // Uses the parser as last reloaded, and mirrors the groups in deleteBackward by constant name.
    // Index 0 is always false.
    if (index > 0) {
      Token left1 = parser.nextNonSpace(index);
      Token left2 = parser.getTokenBefore(index, fieldType);
      switch(left2) {
        case START_TEXT_PREN:
        case START_NUM_PREN:
        case START_BOOL_PREN:
        case TEXT_COMMA:
        case NUM_COMMA:
          if ( left1.isOperand() )  return true;
          return false;
        
        case BOOL1_OP:
        case BOOL1_ONLY_OP:
        case BOOL_SEP_OP:
        case NUM_OP:
        case TEXT_OP:
          if ( left1.isOperand() )  return true;
          if ( !left1.isHint() && !left1.isField() )  return true;
          if (parser.getTokenBefore(index - 1, fieldType).isNumeric()) {
            return true;
          }
          return false;
        
        case BOOL2X_OP:
          // Accepted unless a hint follows, or when the following token is an operand.
          return !left1.isHint() || left1.isOperand();
        
        case LAYOUT_START_NUM:
        case LAYOUT_START_TEXT:
        case LAYOUT_START_BOOLEAN:
          break;
        
        case QUOTE_START: {
          if ( left1.isOperand() )  return true;
          Token token = parser.tokenAt(index);
          // True when the cursor sits right before a closing quote.
          if (Token.QUOTE_END == token) {
            return true;
          }
          break;
        }
        
        case END:
        case EMPTY: 
        case OUT_OF_BOUNDS: 
          return false;
          
        default:
          return true;
      }
      return false;
    }
    return false;
  }
  
  public Set<EquationToken> getAllowedTokens(Equation equation, int index, ValueKind fieldType) {
    
    // Reloads first. classifyKey adds to the returned set.
    parser.reloadFromText(equation);
    return parser.getInsertOptions(index, fieldType);
  }
  
  public int findTokenStart(int index) {
    return parser.findSkippableStart(index);
  }

  public int skipValueEnd(Equation equation, int index, ValueKind type) {
    parser.reloadFromText(equation);
    
    Token[] tokens = new Token[2];
    // Advances while the cursor lies between two values, and stops at the first position that is
    // not. If the starting position already fails, index is returned unchanged.
    while(true) {
      parser.fillDisplayTokens(tokens, index, type);
      if (!isBothValue(tokens)) {
        break;
      }
      index++;
    }
    return index;
  }


  public ValueKind getValueType(int index, ValueKind fieldType) {
    // Asks the parser as last reloaded.
    return parser.resolveTypeAt(index, fieldType);
  }
}
