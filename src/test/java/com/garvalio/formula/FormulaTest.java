package com.garvalio.formula;

import static org.junit.Assert.*;

import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormEntry;
import com.garvalio.common.FormField;
import com.garvalio.formula.token.Token;
import com.garvalio.formula.token.TokenCaller;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Equations as a math field evaluates them (EquationEditor over FormulaParser); text literals are quoted with U+201C. */
@RunWith(RobolectricTestRunner.class)
public class FormulaTest {
  private final GroupContext gc = new GroupContext(RuntimeEnvironment.getApplication(), (GroupAccess) null);
  private final TokenCaller caller = new TokenCaller(false, false, null, false);

  private Token parse(String text, ValueKind kind) {
    EquationEditor editor = new EquationEditor(new ArrayList<FormField>(), new HashMap<String, FormEntry>());
    editor.loadTree(null, BaseField.FormulaPhase.VALIDATE, new Equation(text, kind));
    return editor.getRoot();
  }

  private double number(String text) {
    return parse(text, ValueKind.NUMBER).evaluate(gc, caller);
  }

  private String text(String text) {
    return parse(text, ValueKind.TEXT).evaluateString(gc, caller);
  }

  private boolean test(String text) {
    return parse(text, ValueKind.BOOLEAN).isTrue(gc, caller);
  }

  @Test
  public void operatorsFollowPrecedenceAndParentheses() {
    assertEquals(7, number("1+2*3"), 0);
    assertEquals(9, number("(1+2)*3"), 0);
    assertEquals(3, number("10-4-3"), 0);
    assertEquals(1, number("7%3"), 0);
  }

  @Test
  public void numberFunctions() {
    assertEquals(5, number("max(2,5)"), 0);
    assertEquals(5, number("min(2,5)+abs(-3)"), 0);
    assertEquals(4, number("sqrt(16)"), 0);
    assertEquals(3, number("round(2.5)"), 0);
    assertEquals(1024, number("pow(2,10)"), 0);
    assertEquals(5, number("if(1<2,5,6)"), 0);
  }

  @Test
  public void textOperatorsAndFunctions() {
    assertEquals("abcd", text("\u201Cab\u201C+\u201Ccd\u201C"));
    assertEquals("AB", text("toUpper(\u201Cab\u201C)"));
    assertEquals(3, number("Length(\u201Cabc\u201C)"), 0);
  }

  @Test
  public void comparisonsAndLogic() {
    assertTrue(test("1<2"));
    assertFalse(test("2=2&3>4"));
    assertTrue(test("2=2|3>4"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void unknownFieldIsRejected() {
    parse("[Price]*2", ValueKind.NUMBER);
  }
}
