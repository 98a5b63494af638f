/*
 * Holds a variable name and two offsets into a text, splitting that text into the part before
 * start and the part after end; the characters in between are dropped. isMissing reports an offset
 * of -1. For example, start 3 and end 5 on "abc{x}def" give the name "abc" and the value "def".
 */
package com.garvalio.views;

public final class VarExtract {
   private final int start;
   private final int end;
   private final String varName;

   public final String extractValue(CharSequence value) {
      // Skips the character at end itself. An end of -1 would give the whole text.
      CharSequence valuePart = value.subSequence(this.end + 1, value.length());
      return valuePart.toString();
   }

   public final String getVarName() {
      return this.varName;
   }

   public final boolean isMissing() {
      return this.start == -1 || this.end == -1;
   }

   public final String extractName(CharSequence value) {
      // A start of -1 makes subSequence throw, so callers check isMissing first.
      CharSequence namePart = value.subSequence(0, this.start);
      return namePart.toString();
   }

   public VarExtract(int start, int end, String varName) {
      this.start = start;
      this.end = end;
      this.varName = varName;
   }

   @Override
   public boolean equals(Object o) {
      if (this != o) {
         if (o instanceof VarExtract) {
            VarExtract other = (VarExtract)o;
            if (this.start == other.start && this.end == other.end
                  && (this.varName == null ? other.varName == null : this.varName.equals(other.varName))) {
               return true;
            }
         }

         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Same scheme as SpanEntry. For example, start 3, end 5 and a null name give (93 + 5) * 31 =
      // 3038.
      int result = (this.start * 31 + this.end) * 31;
      String varName = this.varName;
      return result + (varName != null ? varName.hashCode() : 0);
   }

   @Override
   public String toString() {
      return "VarExtract(start=" + this.start + ", end=" + this.end + ", varName=" + this.varName + ")";
   }
}
