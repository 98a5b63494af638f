/*
 * Immutable record of a span and the start and end offsets it had in an Editable when recorded;
 * SpanWatcher uses it to remember spans as they were before an edit. Equality and hashing combine
 * both offsets with the span, and two null spans count as equal.
 */
package com.garvalio.views;

final class SpanEntry<T> {
   private final int start;
   private final int end;
   private final T span;

   public SpanEntry(int start, int end, T span) {
      this.start = start;
      this.end = end;
      this.span = span;
   }

   public final int getStart() {
      return this.start;
   }

   public final T getSpan() {
      return this.span;
   }

   public final int getEnd() {
      return this.end;
   }

   @Override
   public boolean equals(Object o) {
      if (this != o) {
         if (o instanceof SpanEntry) {
            SpanEntry<?> other = (SpanEntry<?>)o;
            if (this.start == other.start && this.end == other.end
                  && (this.span == null ? other.span == null : this.span.equals(other.span))) {
               return true;
            }
         }

         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Example: start 2, end 5 and a null span give (62 + 5) * 31 = 2077.
      int result = (this.start * 31 + this.end) * 31;
      T span = this.span;
      return result + (span != null ? span.hashCode() : 0);
   }

   @Override
   public String toString() {
      return "Span(start=" + this.start + ", end=" + this.end + ", span=" + this.span + ")";
   }
}
