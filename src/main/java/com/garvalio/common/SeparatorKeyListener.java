package com.garvalio.common;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import com.garvalio.entry.format.FieldSummary;

/**
 * This listener accepts a number with at most one leading minus sign and at
 * most one separator.
 */
public class SeparatorKeyListener extends NumberKeyListener {

  private char separatorChar;
  private char[] acceptedChars;

  public SeparatorKeyListener(FieldSummary fieldSummary) {
    super();
    this.acceptedChars = fieldSummary.getAcceptedChars();
    this.separatorChar = fieldSummary.getSeparator();
  }

  @Override
  protected char[] getAcceptedChars() {
    return acceptedChars;
  }

  @Override
  public int getInputType() {
    // Requests a keyboard for signed decimal numbers.
    return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
  }

  private boolean isSeparator(char c) {
    return (c == separatorChar);
  }

  private boolean isMinus(char c) {
    return (c == '-');
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end,
      Spanned dest, int dstart, int dend) {
    // When the superclass changed the text, the checks below run on its result, indexed from 0.
    CharSequence sourceText = source;
    int sourceStart = start;
    int sourceEnd = end;
    CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
    if (filtered != null) {
      sourceText = filtered;
      sourceStart = 0;
      sourceEnd = filtered.length();
    }

    int len = dest.length();

    // Find the last minus and separator before the edit in dest
    int minus = -1;
    int separator = -1;
    // Only text before the edit is scanned. A minus inside the replaced range does not count.
    for (int i = 0; i < dstart; i++) {
      char c = dest.charAt(i);
      if (isMinus(c)) {
        minus = i;
      } else if (isSeparator(c)) {
        separator = i;
      }
    }

    // Check if there is any minus or separator after dend
    for (int i = dend; i < len; i++) {
      char c = dest.charAt(i);
      if (isMinus(c)) {
        // nothing may be inserted before a minus
        return "";
      } else if (isSeparator(c)) {
        // A separator after the edit also blocks a separator in the source.
        separator = i;
      }
    }

    // Strip from the source any minus not at the start and any extra separator.
    SpannableStringBuilder stripped = null;
    boolean changed = false;
    // Walking backwards keeps indexes still to be visited valid after a deletion. It also keeps
    // the last separator in the source and strips earlier ones.
    for (int i = sourceEnd - 1; i >= sourceStart; i--) {
      char c = sourceText.charAt(i);
      boolean strip = false;
      if (isMinus(c)) {
        // A minus survives only as the first inserted character at position 0, when no minus
        // precedes it.
        if (i > sourceStart || dstart != 0) {
          strip = true;
        } else if (minus >= 0) {
          strip = true;
        } else {
          minus = i;
        }
      } else if (isSeparator(c)) {
        if (separator < 0) {
          separator = i;
        } else {
          strip = true;
        }
      }
      if (strip) {
        // A single character that would be stripped rejects the whole edit.
        if (sourceEnd == sourceStart + 1) {
          return "";
        }
        if (stripped == null) {
          // The builder holds only sourceStart to sourceEnd, so deletions are offset by
          // sourceStart.
          stripped = new SpannableStringBuilder(sourceText, sourceStart, sourceEnd);
        }
        stripped.delete(i - sourceStart, i + 1 - sourceStart);
        changed = true;
      }
    }

    if (changed) {
      return stripped;
    } else {
      if (filtered != null) return filtered;
      // Under the InputFilter contract, null accepts the source as typed.
      return null;
    }
  }

}
