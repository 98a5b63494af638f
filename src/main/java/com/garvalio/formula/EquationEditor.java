/*
 * Models a formula being edited as a flat token array taken from a FormulaParser, where a caret c
 * sits between tokens[c-1] and tokens[c], and works out what the user may insert or overwrite
 * there. A constructor picks the parser's source, either a data set or a field list. loadTree or
 * reloadFromText then parses and adopts the parser's marks array, which the index-based methods
 * read and which ends at Token.END. Insert choices flow from getTypeAt, which finds the value type
 * in force at the caret, to getTokenBefore, then to the private getInsertOptions switch, and last
 * through filterOverwriteOptions for the token under the caret. validate checks the same array by
 * counting operands against operators and function argument slots, while fillDisplayTokens and
 * getInsertActionAt report the caret's neighbours and the kind of value to add.
 */
package com.garvalio.formula;

import android.text.TextUtils;
import android.util.Log;

import com.garvalio.common.FormField;
import com.garvalio.common.ValueSource;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.FormEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class EquationEditor {
  /**
   * Parser whose rootNode backs getRoot and getRootChildren and whose marks array becomes tokens
   * after loadTree or reloadFromText.
   */
  private final FormulaParser builder;

  /**
   * Token array from the last loadTree or reloadFromText; it is null until one of them runs, and
   * loadFromSource does not reassign it. Scans that walk right rely on a Token.END entry to stop
   * them.
   */
  private Token tokens[];

  /**
   * Caret 0 has no token to its left, so the type's layout start token stands in. Point ==
   * tokens.length is treated as out of bounds. Example: with 5 tokens, point 4 gives tokens[3] and point 5 gives
   * OUT_OF_BOUNDS.
   */
  Token getTokenBefore(int point, ValueKind equationType) {
    if (point == 0) {
      return equationType.getLayoutStart();
    } else if (point < 0 || point >= tokens.length) {
      return Token.OUT_OF_BOUNDS;
    } else {
      return tokens[(point - 1)];
    }
  }

  public com.garvalio.formula.token.Token getRoot() {
    // The root is simplified on each call; getRootChildren reads the unsimplified root instead.
    return builder.rootNode.simplify();
  }

  public ArrayList<com.garvalio.formula.token.Token> getRootChildren() {
    return builder.rootNode.getTokens();
  }

  /**
   * Counts the tokens of a block that ends just before point. When tokens[point-1] is a block end,
   * it steps left and counts each token until it lands on a block start, so the count covers the
   * start, the end and everything between. Example: with tokens [A, S, x, E], where S starts a
   * block and E ends it, point 4 counts E, x and S and returns 3. It stops at the nearest block
   * start without tracking nesting, returns 0 when the previous token is not a block end, and
   * needs point >= 1.
   */
  public int countSkippableBefore(int point) {
    int nbr = 0;
    if (tokens[(point - 1)].isBlockEnd()) {
      do {
        point--;
        // Running past index 0 without finding a block start ends the count, and the result is
        // then the original point.
        if (point < 0)
          break;
        nbr++;
      } while (!tokens[point].isBlockStart());
    }
    return nbr;
  }

  /**
   * Returns the index of the first value token in the run that ends at point, or point itself when
   * tokens[point-1] is not a value. Example: with tokens [OP, V, V] and point 3, it checks indices
   * 2, 1 and 0 and returns 1. If every token before point is a value, it returns 0.
   * addNumberOptions uses this to tell whether the caret is at the start of a number.
   */
  public int findWordStart(int point) {
    while (true) {
      point--;
      if (point < 0)
        return 0;
      if (!tokens[point].isValue()) {
        return (point + 1);
      }
    }
  }

  /**
   * Walks left over value tokens and returns the index of the first one in the run. It returns
   * point when tokens[point-1] is not a value, and 0 when the run reaches the array start.
   */
  public int findSkippableStart(int point) {
    while (true) {
      point--;
      if (point < 0)
        return 0;
      if (!tokens[point].isValue()) {
        return (point + 1);
      }
    }
  }

  /**
   * Walks left from tokens[point-1] to find the opener that matches a closing token of kind
   * target. Each target seen deepens the nesting, each parenthesized token lessens it, and the
   * walk stops when the depth falls back to zero. Example: with tokens [g, F, x, T], where F is
   * parenthesized and T is target, point 4 goes T to depth 1, passes x, reaches depth 0 at F and
   * returns 2. With no match the result is 0.
   */
  public int findMatchingStart(Token target, int point) {
    int nest = 0;
    while (point > 0) {
      Token token = tokens[(point - 1)];
      if (token == target) {
        nest++;
      } else if (token.isParenthesized()) {
        nest--;
        if (nest == 0) {
          // Breaking before the decrement leaves point one past the opener, so tokens[result-1] is
          // the opener itself.
          break;
        }
      }
      point--;
    }
    return point;
  }

  /**
   * Walks left from point to the start of the operand expression that ends there, matching token
   * kinds by ordinal. Ordinals in the first group are stepped over while nest is 0, and the two
   * ordinals that set nest do not stop the walk themselves. Once nest is set, the next token from
   * the first group or a jump case stops it, and unlisted ordinals stop it at any time. The result
   * is the index where the expression begins, or 0 at the array start.
   */
  public int findExpressionStart(int point) {
    int nest = 0;
    while (point > 0) {
      // token kinds are matched by their ordinal
      switch (tokens[(point - 1)].ordinal()) {
        case 42:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
          // With nest set, this token lies outside the operand, so point, just after it, is
          // returned.
          if (nest != 0) {
            return point;
          }
          break;
        case 43:
        case 51:
          nest = 1;
          break;
        case 44:
          if (nest != 0) {
            return point;
          }
          // findMatchingStart returns one past the opener, and the decrement after the switch then
          // puts point on the opener. The next check therefore reads the token before the whole
          // bracketed call, which is crossed in one move.
          point = findMatchingStart(Token.TEXT_FUNCTION_END, point);
          break;
        case 52:
          if (nest != 0) {
            return point;
          }
          point = findMatchingStart(Token.NUM_FUNCTION_END, point);
          break;
        case 58:
          if (nest != 0) {
            return point;
          }
          point = findMatchingStart(Token.PARENT_FUNCTION_END, point);
          break;
        default:
          return point;
      }
      point--;
    }
    return point;
  }

  /**
   * Walks right from index from and returns the index of the function-end token that closes the
   * first opener met. Parenthesized tokens deepen the nesting and function ends lessen it.
   * Example: with tokens [F, x, E, END], where F is parenthesized and E is a function end, from 0
   * goes F to depth 1, passes x, and returns 2 at E. A null token or END stops the walk, and the
   * index before it is returned.
   */
  public int findMatchingEnd(int from) {
    int nest = 0;
    Token t = tokens[from];
    while ((t != null) && (t != Token.END)) {
      if (t.isParenthesized()) {
        nest++;
      } else if (t.isFunctionEnd()) {
        nest--;
        if (nest == 0)
          return from;
      }
      from++;
      t = tokens[from];
    }
    return (from - 1);
  }

  /**
   * The parser gets the data set and a null field list; the other constructor passes a null data
   * set and the field list.
   */
  public EquationEditor(FormDataSet dataSet, Map<String, FormEntry> entryMap) {
    builder = new FormulaParser(dataSet, null, entryMap);
  }

  public EquationEditor(List<FormField> fields, Map<String, FormEntry> entryMap) {
    builder = new FormulaParser(null, fields, entryMap);
  }

  /**
   * Parses with the given value source and phase, then adopts the parser's marks so that the caret
   * methods work on this equation.
   */
  public void loadTree(ValueSource valueSource, BaseField.FormulaPhase phase, Equation equation) {
    builder.parse(valueSource, phase, equation);
    tokens = builder.marks;
  }

  /**
   * Parses through the field-based entry point but does not reassign tokens. sanitize uses it only
   * to learn whether the text parses.
   */
  public void loadFromSource(BaseField field, BaseField.FormulaPhase phase, Equation equation) {
    builder.parse(field, phase, equation);
  }

  /**
   * Re-parses the main text and adopts the new marks.
   */
  public void reloadFromText(Equation equation) {
    builder.parseMain(equation);
    tokens = builder.marks;
  }

  /**
   * Narrows a BOOLEAN type at point by the nearest typed token before it. Because valueTypeAt
   * checks TEXT first, a boolean context where either kind of value fits resolves to TEXT, and it
   * resolves to NUMBER only when just numeric values fit. Any non-boolean type is returned
   * unchanged.
   */
  public ValueKind resolveTypeAt(int point, ValueKind defaultType) {
    ValueKind at = getTypeAt(point, defaultType);
    if (at == ValueKind.BOOLEAN) {
      ValueKind commaType = valueTypeAt(point);
      if (commaType != null) {
        return commaType;
      }
    }
    return at;
  }

  /**
   * Finds the value type in force at upTo by replaying tokens [0, upTo) on a stack whose bottom is
   * defaultType. A flagged token first pops the current type when its flag bit is set, then pushes
   * its own flag type if it has one. PARENT_START_PREN1 pushes defaultType again. Example: with
   * default NUMBER, a flagged token of type TEXT without the bit gives [NUMBER, TEXT] and the
   * result TEXT; a later flagged token with the bit and no type pops back to NUMBER.
   */
  private ValueKind getTypeAt(int upTo, ValueKind defaultType) {
    Stack<ValueKind> stack = null;
    for (int i = 0; i < upTo; i++) {
      Token token = tokens[i];
      if (token == null) {
        // A null entry or END stops the replay early, and the current top is the answer.
        return stack == null ? defaultType : stack.peek();
      }
      if (token.hasFlags()) {
        // The stack is built only once a token changes the type, so a flat equation just yields
        // defaultType.
        if (stack == null) {
          stack = new Stack<>();
          stack.push(defaultType);
        }
        if (token.hasFlagBit()) {
          stack.pop();
        }
        ValueKind type = token.getFlagType();
        if (type != null) {
          stack.push(type);
        }
      }
      switch (token) {
        case END:
          return stack == null ? defaultType : stack.peek();
        case PARENT_START_PREN1: 
          if (stack == null) {
            stack = new Stack<>();
            stack.push(defaultType);
          }
          stack.push(defaultType);
          break;
        default:
          break;
      }
    }
    return stack == null ? defaultType : stack.peek();
  }

  private ValueKind valueTypeAt(int point) {
    Set<EquationToken> preceding = getPrecedingOptions(point);
    if (preceding.contains(EquationToken.NEW_TEXT_VALUE_v)) {
      return ValueKind.TEXT;
    }
    if (preceding.contains(EquationToken.NEW_NUM_VALUE_v)) {
      return ValueKind.NUMBER;
    }
    return null;
  }

  /**
   * True when tokens[point] is a value token; point must be a valid index.
   */
  public boolean isSkippableAt(int point) {
    return tokens[point].isValue();
  }

  /**
   * Public entry for insert choices. The type comes from getTypeAt, and the neighbour comes from
   * getTokenBefore using that type, so caret 0 maps to the type's layout start. The overwrite
   * filter then adds or removes choices for the token under the caret.
   */
  public Set<EquationToken> getInsertOptions(int caret, ValueKind equationType) {
    ValueKind type = getTypeAt(caret, equationType);
    Token before = getTokenBefore(caret, type);
    Set<EquationToken> set = getInsertOptions(before, caret, type, false);
    return filterOverwriteOptions(before, caret, type, set);
  }

  /**
   * Counts function or paren openers against closers from index 0 up to END, and reports whether
   * more were opened than closed. Example: opener, opener, closer leaves 1 and gives true; equal
   * counts give false.
   */
  public boolean hasUnclosedParen() {
    int open = 0;
    int index = 0;
    for (Token token = tokens[0]; token != Token.END; token = tokens[index]) {
      if (token.isFunctionOrParen()) {
        open++;
      } else if (token.isClosing()) {
        open--;
      }
      index++;
    }
    return open > 0;
  }

  /**
   * Walks right from caret to the first parenthesized token. If a function end follows it
   * directly, as in an empty call, the end's index is returned; otherwise the opener's index is
   * returned. Reaching END returns the index just before it.
   */
  public int findParenEnd(int caret) {
    Token t = tokens[caret];
    for (; t != Token.END; t = tokens[caret]) {
      if (t.isParenthesized()) {
        return tokens[(caret + 1)].isFunctionEnd() ? caret + 1 : caret;
      }
      caret++;
    }
    return caret - 1;
  }

  /**
   * Attempts to parse text according to equation type
   * 
   * @param text proposed equation
   * @param equationType type the equation is parsed as
   * @return null if failed
   */
  public String sanitize(String text, ValueKind equationType) {
    try {
      StringBuilder sb = new StringBuilder();
      int len = text.length();
      // Drops every char whose value is 0; any other char, spaces included, is kept.
      for (int i = 0; i < len; i++) {
        char c = text.charAt(i);
        if (c > 0) {
          sb.append(c);
        }
      }
      String eq = sb.toString();
      // The parse serves only as a test. An IllegalArgumentException from it makes the result
      // null, and any other exception reaches the caller.
      loadFromSource(null, BaseField.FormulaPhase.MAIN, new Equation(eq, equationType));
      // Returns the text with NUL chars removed, not a form rebuilt by the parser.
      return eq;
    } catch (IllegalArgumentException e) {
      Log.d("SF", e.getMessage());
    }
    return null;
  }

  /**
   * Adjusts set in place for the token at the caret, which a keystroke there would overwrite.
   * Inside a number run, the new-number choice is removed, and the number and OW_NUM_f choices are
   * added only when the token before is not part of the number. An operator at the caret adds the
   * matching overwrite choice. A function, field, variable or hint start adds one unless the token
   * before is the same start token. Any of the listed structural tokens at the caret throws
   * IllegalStateException.
   */
  public Set<EquationToken> filterOverwriteOptions(Token before, int caret, ValueKind equationType, Set<EquationToken> set) {
    Token at = tokenAt(caret);
    switch (at) {
      case NUM_SIGN: 
      case NUM_POINT: 
      case NUM_VALUE: 
        set.remove(EquationToken.NEW_NUM_VALUE_v);
        switch (getTokenBefore(caret, equationType)) {
          case NUM_SIGN: 
          case NUM_POINT: 
          case NUM_VALUE: 
            break;
          default: 
            addNumberOptions(caret, set);
            addOptions(set, EquationToken.OW_NUM_f);
            break;
        }
        return set;
      case BOOL1_OP: 
      case BOOL1_ONLY_OP: 
        addOptions(set, EquationToken.OW_BOOL_OP1_f);
        return set;
      case BOOL_SEP_OP: 
        addOptions(set, EquationToken.OW_BOOL_SEP_f);
        return set;
      case NUM_OP: 
        addOptions(set, EquationToken.OW_NUM_OP_f);
        return set;
      case LAYOUT_START_NUM: 
      case NUM_ARG_PREN1: 
      case NUM_ARG_PREN2: 
      case NUM_ARG_PREN3: 
      case TEXT_ARG_PREN1: 
      case TEXT_ARG_PREN2: 
      case TEXT_ARG_PREN3: 
      case LAYOUT_START_BOOLEAN: 
      case TEXT_FIELD_ARG_PREN1: 
      case NUM_FIELD_ARG_PREN1: 
      case PIC_FIELD_ARG_PREN1: 
      case PIC_FIELD_END: 
      case NUM_FIELD_END: 
      case TEXT_FIELD_END: 
      case PARENT_START_PREN1: 
      case BOOL_ARG_PREN3: 
      case START_PREN0: 
      case NUM_FIELD_VAL_END: 
      case NUM_VAR_END: 
      case LAYOUT_START_TEXT: 
      case TEXT_FIELD_VAL_END: 
      case HINT_END: 
      case TEXT_VAR_END: 
      case NUM_FIELD_VAL_NAME: 
      case TEXT_FIELD_VAL_NAME: 
      case PIC_FIELD_NAME: 
      case NUM_FIELD_NAME: 
      case TEXT_FIELD_NAME: 
      case HINT_NAME: 
      case NUM_VAR_NAME: 
      case TEXT_VAR_NAME: 
        throw new IllegalStateException("getInsertPointBefore error " + at);
      case TEXT_OP: 
        addOptions(set, EquationToken.OW_TEXT_OP_f);
        return set;
      case QUOTE_START: 
        addOptions(set, EquationToken.OW_TEXT_f);
        return set;
      case NUM_FUNCTION_START: 
        if (getTokenBefore(caret, equationType) == at) {
          return set;
        }
        addOptions(set, EquationToken.OW_NUM_FUN_f);
        return set;
      case TEXT_FUNCTION_START: 
        if (getTokenBefore(caret, equationType) == at) {
          return set;
        }
        addOptions(set, EquationToken.OW_TEXT_FUN_f);
        return set;
      case NUM_FIELD_START: 
      case NUM_FIELD_VAL_START: 
        if (getTokenBefore(caret, equationType) == at) {
          return set;
        }
        // A numeric field start right after a text field argument opener gets the text field
        // overwrite choice instead of the numeric one.
        if (before == Token.TEXT_FIELD_ARG_PREN1) {
          addOptions(set, EquationToken.OW_TEXT_FIELD_f);
        } else {
          addOptions(set, EquationToken.OW_NUM_FIELD_f);
        }
        return set;
      case NUM_VAR_START: 
        if (getTokenBefore(caret, equationType) == at) {
          return set;
        }
        addOptions(set, EquationToken.OW_NUM_FIELD_f);
        return set;
      case PIC_FIELD_START: 
        if (getTokenBefore(caret, equationType) == at) {
          return set;
        }
        addOptions(set, EquationToken.OW_PIC_FIELD_f);
        return set;
      case TEXT_FIELD_VAL_START: 
      case TEXT_FIELD_START: 
      case TEXT_VAR_START: 
        if (getTokenBefore(caret, equationType) == at) {
          return set;
        }
        addOptions(set, EquationToken.OW_TEXT_FIELD_f);
        return set;
      case HINT_START: 
        if (getTokenBefore(caret, equationType) == at) {
          return set;
        }
        addOptions(set, EquationToken.OW_HINT_f);
        return set;
      default: 
        return set;
    }
  }

  /**
   * Core switch from the token before the caret to the choices that may be inserted. isPreceding
   * is true only on the recursive call made after skipping white space, and then a number is not
   * offered more digits. A null token yields values and a paren for BOOLEAN and nothing for other
   * types. Most cases also look right of the caret with nextNonSpace or tokenAt. End tokens
   * followed by an action switch to overwrite choices through getOverwriteOptionsByType.
   */
  private Set<EquationToken> getInsertOptions(Token before, int caret, ValueKind equationType, boolean isPreceding) {
    if (before == null) {
      if (equationType == ValueKind.BOOLEAN) {
        return EquationToken.COMPANION.setOf(EquationToken.NEW_TEXT_VALUE_v, EquationToken.NEW_NUM_VALUE_v, EquationToken.START_PREN_c);
      }
      return EquationToken.COMPANION.newSet();
    }
    Set<EquationToken> set;
    switch (before) {
      case NUM_SIGN: 
      case NUM_POINT: 
        set = EquationToken.COMPANION.newSet();
        addNumberOptions(caret, set);
        return set;
      case NUM_VALUE: {
        // After a number value the choices depend on the token at the caret. More number tokens
        // mean the caret is mid-number. An operator means the caret sits at the operand's end.
        // Anything else also allows closing choices from addClosingOptions.
        Token at = tokenAt(caret);
        switch (at) {
          case NUM_SIGN: 
            // A sign directly after a number value throws IllegalStateException.
            throw new IllegalStateException("getInsertPoint error " + at + " " + before);
          case NUM_POINT: 
          case NUM_VALUE: 
            // Reached across white space, the caret stands apart from the number, so only the
            // type's operators are offered.
            if (isPreceding) {
              return getOpOptionsByType(caret, equationType);
            }
            set = EquationToken.COMPANION.newSet();
            addNumberOptions(caret, set);
            return set;
          case BOOL1_OP: 
          case BOOL_SEP_OP: 
          case BOOL1_ONLY_OP: 
          case NUM_OP: 
            set = getOpOptionsByType(caret, equationType);
            if (!isPreceding) {
              addNumberOptions(caret, set);
            }
            addOptions(set, EquationToken.NUM_OP_v);
            return set;
          default: 
            set = getOpOptionsByType(caret, equationType);
            if (!isPreceding) {
              addNumberOptions(caret, set);
            }
            addClosingOptions(caret, set);
            addOptions(set, EquationToken.NUM_OP_v);
            return set;
        }
      }
      case BOOL1_OP: 
        // With an action token right at the caret, nothing is offered.
        if (tokenAt(caret).isAction()) {
          return EquationToken.COMPANION.newSet();
        }
        set = getPrecedingOptions(caret);
        addOptions(set, EquationToken.START_PREN_c, EquationToken.BOOL2_OP_v);
        return set;
      case BOOL_SEP_OP: 
        return EquationToken.COMPANION.setOf(EquationToken.START_PREN_c, EquationToken.NEW_NUM_VALUE_v, EquationToken.NEW_TEXT_VALUE_v);
      case BOOL1_ONLY_OP: 
        if (tokenAt(caret).isAction()) {
          return EquationToken.COMPANION.newSet();
        }
        set = getPrecedingOptions(caret);
        addOptions(set, EquationToken.START_PREN_c);
        return set;
      case NUM_OP: 
      case LAYOUT_START_NUM: 
      case START_NUM_PREN: 
      case NUM_ARG_PREN1: 
      case NUM_ARG_PREN2: 
      case NUM_ARG_PREN3: 
        // When the caret is on a space and a value follows, nothing is offered, so no second
        // operand is placed beside it; otherwise a new number or an opening paren fits.
        if ((nextNonSpace(caret).isValue()) && (tokenAt(caret) == Token.WHITE_SPACE)) {
          return EquationToken.COMPANION.newSet();
        }
        return EquationToken.COMPANION.setOf(EquationToken.NEW_NUM_VALUE_v, EquationToken.START_PREN_c);
      case TEXT_ARG_PREN1: 
      case TEXT_ARG_PREN2: 
      case TEXT_ARG_PREN3: 
        // A quote ahead means text already starts there, so the choices are to jump into it or
        // type text.
        if (nextNonSpace(caret) == Token.QUOTE_START) {
          return EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.JUMP_IN_TEXT_f, EquationToken.ALL_TEXT_c });
        }
        return EquationToken.COMPANION.setOf(EquationToken.NEW_TEXT_VALUE_v, EquationToken.START_PREN_c);
      case LAYOUT_START_BOOLEAN: 
      case START_BOOL_PREN: {
        Token next = nextNonSpace(caret);
        // An empty boolean equation accepts a paren or either kind of value; otherwise the value
        // choices follow the nearest typed token before the caret.
        if (next.isEnd()) {
          return EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.START_PREN_c, EquationToken.NEW_NUM_VALUE_v, EquationToken.NEW_TEXT_VALUE_v });
        }
        if (next == Token.QUOTE_START) {
          return EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.JUMP_IN_TEXT_f, EquationToken.ALL_TEXT_c });
        }
        set = getPrecedingOptions(caret);
        addOptions(set, new EquationToken[] {EquationToken.START_PREN_c });
        return set;
      }
      case TEXT_FIELD_ARG_PREN1: 
        // Field argument openers accept only a field of the matching kind.
        return EquationToken.COMPANION.setOf(EquationToken.TEXT_FIELD_v);
      case NUM_FIELD_ARG_PREN1: 
        return EquationToken.COMPANION.setOf(EquationToken.NUM_FIELD_v);
      case PIC_FIELD_ARG_PREN1: 
        return EquationToken.COMPANION.setOf(EquationToken.PIC_FIELD_v);
      case PIC_FIELD_END: 
      case NUM_FIELD_END: 
      case TEXT_FIELD_END: 
        set = EquationToken.COMPANION.newSet();
        addClosingOptions(caret, set);
        return set;
      case PARENT_START_PREN1: 
        // PARENT_START_PREN1 follows the equation type: numeric rules for NUMBER, text rules for
        // any other type.
        if (equationType == ValueKind.NUMBER) {
          if ((nextNonSpace(caret).isValue()) && (tokenAt(caret) == Token.WHITE_SPACE)) {
            return EquationToken.COMPANION.newSet();
          }
          return EquationToken.COMPANION.setOf(EquationToken.NEW_NUM_VALUE_v, EquationToken.START_PREN_c);
        }
        if (nextNonSpace(caret) == Token.QUOTE_START) {
          return EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.JUMP_IN_TEXT_f, EquationToken.ALL_TEXT_c });
        }
        return EquationToken.COMPANION.setOf(EquationToken.NEW_TEXT_VALUE_v, EquationToken.START_PREN_c);
      case BOOL_ARG_PREN3: 
        if ((nextNonSpace(caret).isValue()) && (tokenAt(caret) == Token.WHITE_SPACE)) {
          return EquationToken.COMPANION.newSet();
        }
        return EquationToken.COMPANION.setOf(EquationToken.NEW_TEXT_VALUE_v, EquationToken.NEW_NUM_VALUE_v, EquationToken.START_PREN_c);
      case START_PREN0: 
        return EquationToken.COMPANION.newSet();
      case NUM_FUNCTION_END: 
      case NUM_FIELD_VAL_END: 
      case NUM_VAR_END: 
      case END_NUM_PREN: {
        Token next = nextNonSpace(caret);
        // After a completed numeric operand, an action right ahead turns the choices into
        // overwriting it.
        if (next.isAction()) {
          return getOverwriteOptionsByType(caret, equationType, next);
        }
        set = getOpOptionsByType(caret, equationType);
        addClosingOptions(caret, set);
        addOptions(set, new EquationToken[] {EquationToken.NUM_OP_v });
        return set;
      }
      case LAYOUT_START_TEXT: 
      case TEXT_OP: 
      case START_TEXT_PREN: 
        if (nextNonSpace(caret) == Token.QUOTE_START) {
          return EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.JUMP_IN_TEXT_f, EquationToken.ALL_TEXT_c });
        }
        return EquationToken.COMPANION.setOf(EquationToken.NEW_TEXT_VALUE_v, EquationToken.START_PREN_c);
      case NUM_COMMA: 
        return numCommaOptions(caret, true);
      case TEXT_COMMA: 
        return textInsertOptions(caret, true);
      case BOOL2_OP: 
      case BOOL2X_OP: 
        set = getPrecedingOptions(caret);
        addOptions(set, new EquationToken[] {EquationToken.START_PREN_c });
        return set;
      case QUOTE_START: 
      case TEXT: {
        Set<EquationToken> options;
        // Inside a quote the user types text or a text operator; a BOOLEAN equation also allows a
        // comparison operator or an equals sign.
        if (equationType == ValueKind.BOOLEAN) {
          options = EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.ALL_TEXT_c, EquationToken.TEXT_OP_v, EquationToken.BOOL1_OP_v, EquationToken.EQUALS_c });
        } else {
          options = EquationToken.COMPANION.setOf(EquationToken.ALL_TEXT_c, EquationToken.TEXT_OP_v);
        }
        return options;
      }
      case NUM_FUNCTION_START: 
      case TEXT_FUNCTION_START: 
        // A function name may be followed only by its opening paren, and only while END comes
        // right after it.
        if (tokenAt(caret) == Token.END) {
          return EquationToken.COMPANION.setOf(EquationToken.START_PREN_c);
        }
        return EquationToken.COMPANION.newSet();
      case PARENT_FUNCTION_END: 
        switch (equationType) {
          case BOOLEAN: 
          case TEXT: 
          case NUMBER: {
            Token next = nextNonSpace(caret);
            if (next.isAction()) {
              return getOverwriteOptionsByType(caret, equationType, next);
            }
            set = getOpOptionsByType(caret, equationType);
            addClosingOptions(caret, set);
            return set;
          }
          // PARENT and other types yield nothing here, which also keeps getOpOptionsByType from
          // throwing on PARENT.
          default: 
            return EquationToken.COMPANION.newSet();
        }
      case TEXT_FUNCTION_END: 
      case TEXT_FIELD_VAL_END: 
      case HINT_END: 
      case TEXT_VAR_END: 
      case QUOTE_END: 
      case END_TEXT_PREN: 
      case END_BOOL_PREN: {
        Token next = nextNonSpace(caret);
        if (next.isAction()) {
          return getOverwriteOptionsByType(caret, equationType, next);
        }
        set = getOpOptionsByType(caret, equationType);
        addClosingOptions(caret, set);
        return set;
      }
      case WHITE_SPACE: 
        // getPreviousToken already skips every space, so this recursion goes one level deep. At
        // the start of the array it sees the type's layout start token.
        return getInsertOptions(getPreviousToken(caret, equationType), caret, equationType, true);
      case EMPTY: 
        // EMPTY as the token before the caret throws IllegalStateException.
        throw new IllegalStateException("getInsertPoint error " + before);
      default: 
        return EquationToken.COMPANION.newSet();
    }
  }

  /**
   * Adds each option and returns the same set, so that calls can be chained.
   */
  private Set<EquationToken> addOptions(Set<EquationToken> set, EquationToken... options) {
    Collections.addAll(set, options);
    return set;
  }

  /**
   * Text choices after a text comma. A quote ahead offers jumping into it; otherwise a new text
   * value or a paren is offered. Closing choices are added only when flag is false and no value
   * follows.
   */
  private Set<EquationToken> textInsertOptions(int caret, boolean flag) {
    Set<EquationToken> set;
    Token next = nextNonSpace(caret);
    if ((next.isValue()) || (flag)) {
      if (next == Token.QUOTE_START) {
        set = EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.JUMP_IN_TEXT_f, EquationToken.ALL_TEXT_c });
      } else {
        set = EquationToken.COMPANION.setOf(EquationToken.NEW_TEXT_VALUE_v, EquationToken.START_PREN_c);
      }
    } else {
      set = EquationToken.COMPANION.setOf(EquationToken.NEW_TEXT_VALUE_v, EquationToken.START_PREN_c);
      addClosingOptions(caret, set);
    }
    return set;
  }

  /**
   * Operators allowed after an operand of the given type. For BOOLEAN, nothing is offered right
   * before a closing boolean paren, and only the separator inside a comparison found by
   * isInsideBoolean. When a boolean action follows, equals is left out; otherwise operator,
   * separator and equals are all offered. PARENT throws IllegalArgumentException, so callers must
   * handle PARENT elsewhere.
   */
  private Set<EquationToken> getOpOptionsByType(int caret, ValueKind equationType) {
    Set<EquationToken> options;
    switch (equationType) {
      case BOOLEAN: 
        Token next = nextNonSpace(caret);
        if (next == Token.END_BOOL_PREN) {
          options = EquationToken.COMPANION.newSet();
        } else if (isInsideBoolean(caret)) {
          options = EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.BOOL_SEP_c });
        } else if (next.isBoolAction()) {
          options = EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.BOOL1_OP_v, EquationToken.BOOL_SEP_c });
        } else {
          options = EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.BOOL1_OP_v, EquationToken.BOOL_SEP_c, EquationToken.EQUALS_c });
        }
        break;
      case NUMBER: 
        options = EquationToken.COMPANION.setOf(EquationToken.NUM_OP_v);
        break;
      case TEXT: 
        options = EquationToken.COMPANION.setOf(EquationToken.TEXT_OP_v);
        break;
      case PARENT: 
        throw new IllegalArgumentException("getOpByType PARENT");
      default: 
        options = EquationToken.COMPANION.newSet();
        break;
    }
    return options;
  }

  /**
   * Same shape as getOpOptionsByType, but each set leads with an overwrite choice for the action
   * next. For BOOLEAN, a separator ahead offers overwriting it, plus a comparison operator only
   * outside a comparison. Any other boolean action ahead offers overwriting it as a comparison
   * operator.
   */
  private Set<EquationToken> getOverwriteOptionsByType(int caret, ValueKind equationType, Token next) {
    Set<EquationToken> options;
    switch (equationType) {
      case NUMBER: 
        options = EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.OW_NUM_OP_f, EquationToken.NUM_OP_v });
        break;
      case BOOLEAN: 
        if (next == Token.BOOL_SEP_OP) {
          if (isInsideBoolean(caret)) {
            options = EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.OW_BOOL_SEP_f, EquationToken.BOOL_SEP_c });
          } else {
            options = EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.OW_BOOL_SEP_f, EquationToken.BOOL_SEP_c, EquationToken.BOOL1_OP_v });
          }
        } else {
          options = EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.OW_BOOL_OP1_f, EquationToken.BOOL1_OP_v, EquationToken.BOOL_SEP_c });
        }
        break;
      case TEXT: 
        options = EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.OW_TEXT_OP_f, EquationToken.TEXT_OP_v });
        break;
      case PARENT: 
        throw new IllegalArgumentException("getOWOpByType PARENT");
      default: 
        options = EquationToken.COMPANION.newSet();
        break;
    }
    return options;
  }

  /**
   * Depth-first search of the parse tree for the first non-empty value. List tokens are searched
   * child by child, and any other token gives getFirstValue. The result is null for a null tree or
   * when no child yields text.
   */
  private String extractText(com.garvalio.formula.token.Token t) {
    if (t == null) {
      return null;
    }
    if ((t instanceof com.garvalio.formula.token.ListToken)) {
      for (com.garvalio.formula.token.Token c : ((com.garvalio.formula.token.ListToken) t).getTokens()) {
        String text = extractText(c);
        if (!TextUtils.isEmpty(text)) {
          return text;
        }
      }
      return null;
    }
    return t.getFirstValue();
  }

  /**
   * Returns null when the equation is valid, else a message; any non-empty text that extractText
   * finds in the parse tree is returned first as the message. The token walk then enforces
   * operands == operators + extraArgs + 1, where each function opener counts as one operand and
   * adds its argument slots to extraArgs. Example: 1 + 2 gives two operands and one operator. A
   * call with two argument slots, as in f(a, b), gives three operands, no operator and two extra
   * args, so 3 == 0 + 1 + 2.
   */
  public String validate(com.garvalio.formula.token.Token root) {
    String error = extractText(root);
    if (!TextUtils.isEmpty(error)) {
      return error;
    }
    int operands = 0;
    int operators = 0;
    int extraArgs = 0;
    boolean inNumber = false;
    int openParens = 0;
    boolean inField = false;
    int openFunctions = 0;
    boolean inQuote = false;
    for (int i = 0; tokens[i] != Token.END; i++) {
      switch (tokens[i]) {
        case NUM_SIGN: 
        case NUM_POINT: 
        case NUM_VALUE: 
          // Sign, point and digit tokens in a row count as one operand until something else resets
          // inNumber.
          if (!inNumber) {
            // An operand may start only when an operator or argument slot is free for it; with
            // white space between them, 1 2 fails here on the second number.
            if (operands > operators + extraArgs) {
              return "The equation is not valid.";
            }
            operands++;
            inNumber = true;
          }
          break;
        case BOOL1_OP: 
        case BOOL_SEP_OP: 
        case BOOL1_ONLY_OP: 
        case NUM_OP: 
        case TEXT_OP: 
          operators++;
          if (operands > operators + extraArgs) {
            return "The equation is not valid.";
          }
          inNumber = false;
          break;
        case START_NUM_PREN: 
        case START_BOOL_PREN: 
        case START_TEXT_PREN: 
          openParens++;
          inNumber = false;
          break;
        case NUM_ARG_PREN3: 
        case TEXT_ARG_PREN3: 
        case BOOL_ARG_PREN3: 
          // Fall-through adds one slot per level: an ARG_PREN3 opener adds 3 to extraArgs,
          // ARG_PREN2 adds 2, ARG_PREN1 and the field and parent openers add 1, and START_PREN0
          // adds none.
          extraArgs++;
          // fall through
        case NUM_ARG_PREN2: 
        case TEXT_ARG_PREN2: 
          extraArgs++;
          // fall through
        case NUM_ARG_PREN1: 
        case TEXT_ARG_PREN1: 
        case TEXT_FIELD_ARG_PREN1: 
        case NUM_FIELD_ARG_PREN1: 
        case PIC_FIELD_ARG_PREN1: 
        case PARENT_START_PREN1: 
          extraArgs++;
          // fall through
        case START_PREN0: 
          // Each function opener is itself an operand and must be matched by a function end for
          // openFunctions to return to 0.
          openFunctions++;
          openParens++;
          if (operands > operators + extraArgs) {
            return "The equation is not valid.";
          }
          operands++;
          break;
        case PIC_FIELD_END: 
        case NUM_FIELD_END: 
        case TEXT_FIELD_END: 
        case NUM_FIELD_VAL_END: 
        case NUM_VAR_END: 
        case TEXT_FIELD_VAL_END: 
        case TEXT_VAR_END: 
          // Field name and end tokens are valid only between a field start and its end, and fields
          // may not nest.
          if (!inField) {
            return "The equation is not valid.";
          }
          inField = false;
          break;
        case NUM_FUNCTION_END: 
        case PARENT_FUNCTION_END: 
        case TEXT_FUNCTION_END: 
          openParens--;
          openFunctions--;
          inNumber = false;
          break;
        case END_NUM_PREN: 
        case END_TEXT_PREN: 
        case END_BOOL_PREN: 
          openParens--;
          inNumber = false;
          break;
        case NUM_COMMA: 
        case TEXT_COMMA: 
        case NUM_FUNCTION_START: 
        case TEXT_FUNCTION_START: 
        case WHITE_SPACE: 
          inNumber = false;
          break;
        case QUOTE_START: 
          if (inQuote) {
            return "The equation is not valid.";
          }
          if (operands > operators + extraArgs) {
            return "The equation is not valid.";
          }
          operands++;
          inNumber = false;
          inQuote = true;
          break;
        case TEXT: 
          if (!inQuote) {
            return "The equation is not valid.";
          }
          break;
        case HINT_END: 
        case HINT_START: 
        case HINT_NAME: 
          // Any hint token makes the equation invalid here.
          return "The equation is not valid.";
        case QUOTE_END: 
          if (!inQuote) {
            return "The equation is not valid.";
          }
          inQuote = false;
          break;
        case NUM_FIELD_START: 
        case NUM_FIELD_VAL_START: 
        case NUM_VAR_START: 
        case PIC_FIELD_START: 
        case TEXT_FIELD_VAL_START: 
        case TEXT_FIELD_START: 
        case TEXT_VAR_START: 
          if (inField) {
            return "The equation is not valid.";
          }
          if (operands > operators + extraArgs) {
            return "The equation is not valid.";
          }
          operands++;
          inNumber = false;
          inField = true;
          break;
        case NUM_FIELD_VAL_NAME: 
        case TEXT_FIELD_VAL_NAME: 
        case PIC_FIELD_NAME: 
        case NUM_FIELD_NAME: 
        case TEXT_FIELD_NAME: 
        case NUM_VAR_NAME: 
        case TEXT_VAR_NAME: 
          if (!inField) {
            return "The equation is not valid.";
          }
          break;
        default: 
          break;
      }
    }
    // Besides the count rule, at least one operand must exist and every function opener must have
    // been closed.
    if ((operands > 0) && (operators + 1 + extraArgs == operands) && (openParens >= 0) && (openFunctions == 0)) {
      return null;
    }
    return "The equation is not valid.";
  }

  /**
   * Adds END_PREN_c or COMMA_c when the caret may close its nesting. It walks the whole array and
   * keeps, per call level, the field nesting and the commas still expected, saving both on stacks
   * at each opener. At the token just left of the caret it records which closers are due, and the
   * next comma or function end, or the array end, adds them. Example: in an unclosed call whose
   * opener has code 2, one argument leaves commaCount 1 and offers COMMA_c; after the comma it is
   * 0 and END_PREN_c is offered instead.
   */
  private Set<EquationToken> addClosingOptions(int caret, Set<EquationToken> set) {
    int nestedCount = 0;
    Stack<Integer> levels = null;
    int levelCount = 0;
    Stack<Integer> commaCounts = null;
    int commaCount = 0;
    boolean needCommaEnd = false;
    boolean needNestedEnd = false;
    boolean needLevelEnd = false;
    int index = 0;
    while (tokens[index] != Token.END) {
      if (tokens[index].isField()) {
        nestedCount++;
      } else if (tokens[index].isParenthesized()) {
        levels = orEmptyStack(levels);
        levels.push(Integer.valueOf(nestedCount));
        commaCounts = orEmptyStack(commaCounts);
        commaCounts.push(Integer.valueOf(commaCount));
        // The opener's code minus one is the number of commas left for that call, and each comma
        // lowers it.
        commaCount = tokens[index].getCode() - 1;
        levelCount++;
        nestedCount = 0;
      } else if (tokens[index].isComma()) {
        // A comma ends the caret's argument, so a due paren close is offered here if fields are
        // still open in it.
        if ((needNestedEnd) && (nestedCount > 0)) {
          set.add(EquationToken.END_PREN_c);
        }
        commaCount--;
        nestedCount = 0;
        needNestedEnd = false;
      } else if (tokens[index].isEndParen()) {
        nestedCount--;
      } else if (tokens[index].isFunctionEnd()) {
        if ((needNestedEnd) && (nestedCount > 0)) {
          set.add(EquationToken.END_PREN_c);
        }
        if ((needCommaEnd) && (commaCount > 0)) {
          set.add(EquationToken.COMMA_c);
        }
        levelCount--;
        nestedCount = levels.pop().intValue();
        commaCount = commaCounts.pop().intValue();
        needNestedEnd = false;
        needCommaEnd = false;
      }
      // Snapshot at the token just left of the caret: whatever stays open there decides which
      // closers the caret could type.
      if (index == caret - 1) {
        needNestedEnd = nestedCount > 0;
        needLevelEnd = (levelCount > 0) && (commaCount == 0);
        needCommaEnd = commaCount > 0;
      }
      index++;
    }
    if ((needNestedEnd) && (nestedCount > 0)) {
      set.add(EquationToken.END_PREN_c);
    }
    if ((needLevelEnd) && (levelCount > 0) && (commaCount == 0)) {
      set.add(EquationToken.END_PREN_c);
    }
    if ((needCommaEnd) && (commaCount > 0)) {
      set.add(EquationToken.COMMA_c);
    }
    // A comma is never offered beside another comma on either side of the caret; the NUMBER type
    // matters only when nothing but spaces precedes the caret.
    Token before = getPreviousToken(caret, ValueKind.NUMBER);
    Token next = nextNonSpace(caret);
    if ((before.isComma()) || (next.isComma())) {
      set.remove(EquationToken.COMMA_c);
    }
    return set;
  }

  /**
   * Skips white space to the left. Caret 0, or only spaces before the caret, gives the type's layout
   * start token. Caret == tokens.length gives OUT_OF_BOUNDS.
   */
  private Token getPreviousToken(int caret, ValueKind equationType) {
    if ((caret < 0) || (caret >= tokens.length))
      return Token.OUT_OF_BOUNDS;
    do {
      caret--;
      if (caret < 0)
        break;
    } while (tokens[caret] == Token.WHITE_SPACE);
    return caret < 0 ? equationType.getLayoutStart() : tokens[caret];
  }

  private Stack<Integer> orEmptyStack(Stack<Integer> stack) {
    return stack == null ? new Stack<>() : stack;
  }

  /**
   * Adds digit, point and minus choices, then prunes them. Minus stays only when the caret is at
   * the first token of the value run. Minus and point are also dropped if the run already holds a
   * sign or a point, even to the right of the caret. The run is found with findWordStart and
   * scanned forward until a non-value token.
   */
  private Set<EquationToken> addNumberOptions(int caret, Set<EquationToken> set) {
    set.add(EquationToken.MINUS_c);
    set.add(EquationToken.POINT_c);
    set.add(EquationToken.DIGIT_c);
    int wordStart = findWordStart(caret);
    if (wordStart != caret) {
      set.remove(EquationToken.MINUS_c);
    }
    for (int i = wordStart; tokens[i].isValue(); i++) {
      if (tokens[i] == Token.NUM_SIGN) {
        set.remove(EquationToken.MINUS_c);
      }
      if (tokens[i] == Token.NUM_POINT) {
        set.remove(EquationToken.POINT_c);
      }
    }
    return set;
  }

  /**
   * Tells whether the caret is inside a comparison by walking left from tokens[caret-1]. Closers
   * deepen the nesting and openers lessen it. At depth 0 the first boolean action decides, giving
   * true for any action but BOOL_SEP_OP. Leaving the caret's own group, or running out of tokens,
   * gives false; null entries are skipped.
   */
  private boolean isInsideBoolean(int caret) {
    int i = caret;
    int nest = 0;
    while (--i > 0) {
      Token token = tokens[i];
      if (token == null)
        continue;
      if (nest == 0) {
        if (token.isBoolAction())
          return token != Token.BOOL_SEP_OP;
      }
      if (token.isClosing()) {
        nest++;
      } else if ((token.isFunctionOrParen()) && 
        (--nest < 0)) {
        break;
      }
    }
    return false;
  }

  /**
   * Finds the nearest token left of the caret that is a value, closer or opener, and offers new
   * values of its data type. NUMBER gives numbers and TEXT gives text. BOOLEAN, any other type, or
   * no such token gives both.
   */
  private Set<EquationToken> getPrecedingOptions(int caret) {
    int i = caret - 1;
    // A caret past the end is clamped so the scan starts at the last index.
    if (i >= tokens.length) {
      i = tokens.length - 1;
    }
    while (i >= 0) {
      Token token = tokens[i];
      if ((token.isValue()) || (token.isClosing()) || (token.isFunctionOrParen()))
        break;
      i--;
    }
    if (i < 0) {
      return EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.NEW_NUM_VALUE_v, EquationToken.NEW_TEXT_VALUE_v });
    }
    switch (tokens[i].getDataType()) {
      case NUMBER: 
        return EquationToken.COMPANION.setOf(EquationToken.NEW_NUM_VALUE_v);
      case BOOLEAN: 
        return EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.NEW_NUM_VALUE_v, EquationToken.NEW_TEXT_VALUE_v });
      case TEXT: 
        return EquationToken.COMPANION.setOf(EquationToken.NEW_TEXT_VALUE_v);
      default: 
        break;
    }
    return EquationToken.COMPANION.setOf(new EquationToken[] {EquationToken.NEW_NUM_VALUE_v, EquationToken.NEW_TEXT_VALUE_v });
  }

  /**
   * Choices after a numeric comma. Nothing is offered when the caret is on white space; otherwise
   * a new number or a paren is offered. Closing choices are added only when flag is false and no
   * value follows.
   */
  private Set<EquationToken> numCommaOptions(int caret, boolean flag) {
    Set<EquationToken> numTypes;
    if ((nextNonSpace(caret).isValue()) || (flag)) {
      if (tokenAt(caret) == Token.WHITE_SPACE) {
        numTypes = EquationToken.COMPANION.newSet();
      } else {
        numTypes = EquationToken.COMPANION.setOf(EquationToken.NEW_NUM_VALUE_v, EquationToken.START_PREN_c);
      }
    } else {
      numTypes = EquationToken.COMPANION.setOf(EquationToken.NEW_NUM_VALUE_v, EquationToken.START_PREN_c);
      addClosingOptions(caret, numTypes);
    }
    return numTypes;
  }

  /**
   * Maps a typed character to the choice it needs. Digits map to DIGIT_c, and percent, slash and
   * star to MATH_SYM_c, while plus and minus get their own choices. Ampersand and bar map to
   * BOOL_SEP_c, and bang and the angle brackets to BOOL_SYM_c. The escaped quote starts a text
   * value, and any other char maps to ALL_TEXT_c.
   */
  public static EquationToken charToToken(char c) {
    switch (c) {
      case '(': 
        return EquationToken.START_PREN_c;
      case '%': 
        return EquationToken.MATH_SYM_c;
      case ')': 
        return EquationToken.END_PREN_c;
      case '+': 
        return EquationToken.PLUS_c;
      case ',': 
        return EquationToken.COMMA_c;
      case '-': 
        return EquationToken.MINUS_c;
      case '/': 
        return EquationToken.MATH_SYM_c;
      case '*': 
        return EquationToken.MATH_SYM_c;
      case '.': 
        return EquationToken.POINT_c;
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
        return EquationToken.DIGIT_c;
      case '=': 
        return EquationToken.EQUALS_c;
      case '|': 
        return EquationToken.BOOL_SEP_c;
      case '&': 
        return EquationToken.BOOL_SEP_c;
      case '!': 
        return EquationToken.BOOL_SYM_c;
      case '\u201c': 
        return EquationToken.NEW_TEXT_VALUE_v;
      case '<': 
      case '>': 
        return EquationToken.BOOL_SYM_c;
    }
    return EquationToken.ALL_TEXT_c;
  }

  /**
   * Finds the kind of value to add at the caret from the token before it; a null token gives SKIP.
   */
  public FormulaTextHelper.AddKind getInsertActionAt(int caret, ValueKind equationType) {
    Token tk = getTokenBefore(caret, equationType);
    return tk == null ? FormulaTextHelper.AddKind.SKIP : getInsertAction(tk, caret, equationType, false);
  }

  /**
   * Maps token kinds by ordinal to the value kind to add. One ordinal depends on whether the
   * equation is NUMBER. One re-enters with the token from getPreviousToken and isPreceding set.
   * One throws IllegalStateException, and unlisted ordinals give SKIP.
   */
  private FormulaTextHelper.AddKind getInsertAction(Token token, int caret, ValueKind equationType, boolean isPreceding) {
    // token kinds are matched by their ordinal
    switch (token.ordinal()) {
      case 0: 
      case 3: 
      case 5: 
      case 48: 
      case 49: 
      case 50: 
      case 62: 
        return FormulaTextHelper.AddKind.ADD_NUM_VALUE;
      case 1: 
      case 4: 
      case 9: 
      case 45: 
      case 46: 
      case 47: 
      case 59: 
      case 63: 
        return FormulaTextHelper.AddKind.ADD_TEXT_VALUE;
      case 2: 
      case 7: 
      case 64: 
      case 65: 
      case 66: 
      case 67: 
      case 68: 
        return FormulaTextHelper.AddKind.ADD_ANY_VALUE;
      case 53: 
        return FormulaTextHelper.AddKind.ADD_BOOL_VALUE;
      case 54: 
        if (equationType == ValueKind.NUMBER) {
          return FormulaTextHelper.AddKind.ADD_NUM_VALUE;
        }
        return FormulaTextHelper.AddKind.ADD_TEXT_VALUE;
      case 55: 
        return FormulaTextHelper.AddKind.ADD_TEXT_FIELD;
      case 56: 
        return FormulaTextHelper.AddKind.ADD_NUM_FIELD;
      case 57: 
        return FormulaTextHelper.AddKind.ADD_PIC_FIELD;
      case 11: 
        return getInsertAction(getPreviousToken(caret, equationType), caret, equationType, true);
      case 13: 
        throw new IllegalStateException("getInsertPoint error " + token);
      default: 
        return FormulaTextHelper.AddKind.SKIP;
    }
  }

  /**
   * Writes into target the base forms of the nearest non-space tokens left and right of the caret,
   * at the helper's PREV_INDEX and CURR_INDEX slots. A caret outside the array gives OUT_OF_BOUNDS
   * in both slots. An empty equation, where END follows a layout start, gives EMPTY in both.
   * target must be long enough for both indexes.
   */
  public void fillDisplayTokens(Token[] target, int caret, ValueKind equationType) {
    target[FormulaTextHelper.PREV_INDEX] = Token.EMPTY;
    target[FormulaTextHelper.CURR_INDEX] = Token.EMPTY;
    if ((caret >= tokens.length) || (caret < 0)) {
      target[FormulaTextHelper.PREV_INDEX] = Token.OUT_OF_BOUNDS;
      target[FormulaTextHelper.CURR_INDEX] = Token.OUT_OF_BOUNDS;
      return;
    }
    if (isWhiteSpaceAt(caret)) {
      target[FormulaTextHelper.CURR_INDEX] = Token.WHITE_SPACE;
    }
    Token before = getPreviousToken(caret, equationType);
    Token at = nextNonSpace(caret);
    switch (at) {
      case END: 
        // Only spaces between a layout start and END mean the equation is blank, so neither side
        // shows a token.
        if ((before == Token.LAYOUT_START_TEXT) || (before == Token.LAYOUT_START_NUM) || (before == Token.LAYOUT_START_BOOLEAN)) {
          target[FormulaTextHelper.CURR_INDEX] = Token.EMPTY;
          target[FormulaTextHelper.PREV_INDEX] = Token.EMPTY;
          return;
        }
        target[FormulaTextHelper.CURR_INDEX] = at;
        break;
      default: 
        target[FormulaTextHelper.CURR_INDEX] = at.toBaseToken();
    }
    if (isWhiteSpaceAt(caret - 1)) {
      target[FormulaTextHelper.PREV_INDEX] = Token.WHITE_SPACE;
    }
    target[FormulaTextHelper.PREV_INDEX] = before.toBaseToken();
  }

  /**
   * Moves i left past value tokens and returns the index of the first one in that run; i stays put
   * when tokens[i-1] is not a value.
   */
  public int skipSkippableBackward(int i) {
    while ((i > 0) && (tokens[(i - 1)].isValue())) {
      i--;
    }
    return i;
  }

  /**
   * A negative index reads as not white space, so callers can pass caret - 1 at caret 0.
   */
  private boolean isWhiteSpaceAt(int i) {
    return (i >= 0) && (tokens[i] == Token.WHITE_SPACE);
  }

  /**
   * Bounds-checked read: an out-of-range index, tokens.length included, gives OUT_OF_BOUNDS.
   */
  Token tokenAt(int i) {
    if ((i < 0) || (i >= tokens.length)) {
      return Token.OUT_OF_BOUNDS;
    }
    return tokens[i];
  }

  /**
   * From i, passes function-like tokens until a parenthesized one, which is returned; a token that
   * is neither ends the walk with null. Example: with [F, P], where F is function-like and P is
   * parenthesized, i 0 returns P, while [X] with X neither returns null.
   */
  public Token findNextParenOpen(int i) {
    Token tk = tokens[i];
    while ((tk.isFunctionLike()) || (tk.isParenthesized())) {
      if (tk.isParenthesized())
        return tk;
      tk = tokens[(++i)];
    }
    return null;
  }

  /**
   * Returns the first token at or after i that is not white space, or OUT_OF_BOUNDS for an
   * out-of-range i. The walk relies on a non-space entry such as END before the array ends.
   */
  public Token nextNonSpace(int i) {
    if ((i < 0) || (i >= tokens.length))
      return Token.OUT_OF_BOUNDS;
    while (tokens[i] == Token.WHITE_SPACE) {
      i++;
    }
    return tokens[i];
  }

  /**
   * Returns the index of the first non-value token at or after i, which is i itself when tokens[i]
   * is not a value.
   */
  public int skipSkippable(int i) {
    while (tokens[i].isValue()) {
      i++;
    }
    return i;
  }

  /**
   * Counts how many action tokens start at i: 0 if tokens[i] is not an action, 2 if tokens[i+1] is
   * one too, else 1, so at most two are counted.
   */
  public int countOperandTokens(int i) {
    if (tokens[i].isAction()) {
      return tokens[(i + 1)].isAction() ? 2 : 1;
    }
    return 0;
  }
}
