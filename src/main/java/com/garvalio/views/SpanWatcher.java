/*
 * Watches an EditText and, when an edit deletes or replaces characters inside a span of the chosen
 * class, removes that span together with all the text it still covers. beforeTextChanged records
 * the replaced range and takes a snapshot of each matching span with its pre-edit offsets.
 * onTextChanged records the inserted range. afterTextChanged picks the snapshot spans whose old
 * range overlaps the replaced range and deletes those still present. The lock counter makes all
 * three callbacks ignore the deletions that afterTextChanged makes itself.
 */
package com.garvalio.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Removes a span of the given class, together with its text, when an edit deletes or replaces part of it. */
public final class SpanWatcher<T> implements TextWatcher {
   private final EditText editText;
   private final Class<T> spanClass;
   private final ArrayList<SpanEntry<T>> spans;
   private int deltaStart;
   /**
    * The inserted range from onTextChanged; overlaps only logs it and never marks a span because
    * of it.
    */
   private int deltaCount;
   private int changeStart;
   private int changeCount;
   /**
    * Nesting count for lock and unlock; any nonzero value makes the callbacks ignore edits.
    */
   private int lockDepth;

   public SpanWatcher(EditText editText, Class<T> spanClass) {
      this.editText = editText;
      this.spanClass = spanClass;
      this.spans = new ArrayList<>();
   }

   private final boolean containsSpan(Editable editable, T span) {
      T[] found = editable.getSpans(0, editable.length(), this.spanClass);
      // Checked again because an earlier deletion in the same loop can change which spans remain.
      return Arrays.asList(found).contains(span);
   }

   private final List<T> collectAffectedSpans(Editable editable) {
      ArrayList<T> affectedSpans = new ArrayList<>();

      for (SpanEntry<T> entry : this.spans) {
         // Compares against the pre-edit offsets taken in beforeTextChanged, not the current ones.
         if (this.overlaps(entry.getStart(), entry.getEnd())) {
            affectedSpans.add(entry.getSpan());
         }
      }

      return affectedSpans;
   }

   /** Remembers the spans and their ranges as they were before the edit */
   private final void refreshSpans() {
      this.spans.clear();
      Editable editable = this.editText.getEditableText();
      T[] found = editable.getSpans(0, editable.length(), this.spanClass);

      for (T span : found) {
         this.spans.add(new SpanEntry<>(editable.getSpanStart(span), editable.getSpanEnd(span), span));
      }
   }

   private final boolean overlaps(int start, int end) {

      Log.d("SF", "SPAN " + start + " to " + end);

      boolean overlapping = false;
      if (this.changeCount > 0) {
         int changeEnd = this.changeCount + this.changeStart;

         Log.d("SF", "Delete/Replace " + this.changeStart + " to " + changeEnd);

         // Half-open test. A change covering 2 to 5 misses a span from 5 to 8 but hits one from 4
         // to 6.
         if (this.changeStart < end && changeEnd > start) {
            overlapping = true;
         }
      } else if (this.deltaCount > 0) {
         int insertEnd = this.deltaStart + this.deltaCount;

         Log.d("SF", "Insert " + this.deltaStart + " to " + insertEnd);
      }

      return overlapping;
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      if (!this.isLocked()) {
         this.changeStart = start;
         this.changeCount = count;
         this.editText.getText().toString();
         this.refreshSpans();
      }
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (!this.isLocked()) {
         this.deltaStart = start;
         this.deltaCount = count;
      }
   }

   @Override
   public void afterTextChanged(Editable editable) {
      if (!this.isLocked()) {
         // locked so that our own deletions below are not watched
         this.lock();

         for (T span : this.collectAffectedSpans(editable)) {
            if (this.containsSpan(editable, span)) {
               // Offsets are read from the current text because the edit has moved them. The whole
               // remaining span text is deleted, not only the changed part.
               int spanStart = editable.getSpanStart(span);
               int spanEnd = editable.getSpanEnd(span);
               editable.removeSpan(span);
               editable.delete(spanStart, spanEnd);
            }
         }

         this.unlock();
      }
   }

   public final boolean isLocked() {
      return this.lockDepth != 0;
   }

   public final void lock() {
      ++this.lockDepth;
   }

   public final void unlock() {
      --this.lockDepth;
   }
}
