/*
 * Sorts equation tokens into overlapping groups for membership tests. The static block runs after
 * every constant exists and copies four fixed arrays into HashSets. The instance predicates answer
 * by looking up the receiving constant in the matching set. The getters return the arrays
 * themselves, not copies, and Companion mirrors those getters and makes fresh sets. Constants
 * ending in _c form the symbol group, and no _v or _f constant belongs to any of the four groups.
 */
package com.garvalio.formula;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum EquationToken {
	PLUS_c("PLUS")
	, MINUS_c("MINUS")
	, POINT_c("POINT")
	, DIGIT_c("DIGIT")
	, START_PREN_c("START_PREN")
	, END_PREN_c("END_PREN")
	, COMMA_c("COMMA")
	, MATH_SYM_c("MATH_SYM")
	, BOOL_SYM_c("BOOL_SYM")
	, BOOL_SEP_c("BOOL_SEP")
	, EQUALS_c("EQUALS")
	, ALL_TEXT_c("ALL_TEXT")
	, NEW_NUM_VALUE_v("NEW_NUM")
	, NEW_TEXT_VALUE_v("NEW_TEXT")
	, NUM_OP_v("NUM_OP")
	, TEXT_OP_v("TEXT_OP")
	, BOOL1_OP_v("BOOL1_OP")
	, BOOL2_OP_v("BOOL2_OP")
	, TEXT_FIELD_v("TEXT_FIELD")
	, NUM_FIELD_v("NUM_FIELD")
	, PIC_FIELD_v("PIC_FIELD")
	, OW_NUM_FUN_f("OW_NUM_FUN")
	, OW_TEXT_FUN_f("OW_TEXT_FUN")
	, OW_TEXT_FIELD_f("OW_TEXT_FIELD")
	, OW_NUM_FIELD_f("OW_NUM_FIELD")
	, OW_PIC_FIELD_f("OW_PIC_FIELD")
	, OW_HINT_f("OW_HINT")
	, OW_TEXT_f("OW_TEXT")
	, OW_NUM_f("OW_NUM")
	, OW_TEXT_OP_f("OW_TEXT_OP")
	, OW_NUM_OP_f("OW_NUM_OP")
	, OW_BOOL_OP1_f("OW_BOOL_OP1")
	, OW_BOOL_OP2_f("OW_BOOL_OP2")
	, OW_BOOL_SEP_f("OW_BOOL_SEP")
	, JUMP_IN_TEXT_f("JUMP_IN_TEXT")

	;

	/**
	 * Declared before the static block so it is already set when that block calls
	 * COMPANION.newSet(); moving it below the block would leave it null there.
	 */
	public static final Companion COMPANION = new Companion(null);
	private static final EquationToken[] SYMBOLS;
	private static final EquationToken[] NUMBER_PARTS;
	private static final EquationToken[] MATH_OPS;
	private static final EquationToken[] BOOL_OPS;
	private static final Set<EquationToken> SYMBOL_SET;
	private static final Set<EquationToken> NUMBER_PART_SET;
	private static final Set<EquationToken> MATH_OP_SET;
	private static final Set<EquationToken> BOOL_OP_SET;


	// Initialize the sets of symbols, number parts, math operations, and boolean operations
	static {
		var plus = PLUS_c;
		var minus = MINUS_c;
		var point = POINT_c;
		var digit = DIGIT_c;
		var start_pren = START_PREN_c;
		var end_pren = END_PREN_c;
		var comma = COMMA_c;
		
		var math_sym = MATH_SYM_c;
		var bool_sym = BOOL_SYM_c;
		var bool_sep = BOOL_SEP_c;
		var equals = EQUALS_c;

		var all_text = ALL_TEXT_c;

		// Holds all twelve _c constants, so isSymbol is true for each of them, for example
		// COMMA_c, and false for NUM_OP_v.
		SYMBOLS = new EquationToken[]{
				plus, minus, point, digit,
				start_pren, end_pren, comma,
				math_sym, bool_sym, bool_sep, equals,
				all_text,
		};

		// MINUS_c is in both NUMBER_PARTS and MATH_OPS, so for MINUS_c both isNumberPart and
		// isMathOp return true.
		NUMBER_PARTS = new EquationToken[]{digit, minus, point};
		MATH_OPS = new EquationToken[]{math_sym, minus, plus};
		// EQUALS_c is only a bool op: isBoolOp is true for it while isMathOp is false.
		BOOL_OPS = new EquationToken[]{bool_sym, equals};

		SYMBOL_SET = COMPANION.newSet();
		Collections.addAll(SYMBOL_SET, SYMBOLS);

		NUMBER_PART_SET = COMPANION.newSet();
		Collections.addAll(NUMBER_PART_SET, NUMBER_PARTS);

		MATH_OP_SET = COMPANION.newSet();
		Collections.addAll(MATH_OP_SET, MATH_OPS);

		BOOL_OP_SET = COMPANION.newSet();
		Collections.addAll(BOOL_OP_SET, BOOL_OPS);
	}

	/**
	 * The label is discarded; no field keeps it.
	 */
	EquationToken(String label) {
	}

	public static final EquationToken[] getSymbols() {
		return SYMBOLS;
	}

	public static final EquationToken[] getBoolOps() {
		return BOOL_OPS;
	}

	public static final EquationToken[] getMathOps() {
		return MATH_OPS;
	}

	public static final EquationToken[] getNumberParts() {
		return NUMBER_PARTS;
	}

	/**
	 * Each of these predicates is a HashSet lookup in a set filled by the static block.
	 */
	public final boolean isBoolOp() {
		return BOOL_OP_SET.contains(this);
	}

	public final boolean isMathOp() {
		return MATH_OP_SET.contains(this);
	}

	public final boolean isNumberPart() {
		return NUMBER_PART_SET.contains(this);
	}

	public final boolean isSymbol() {
		return SYMBOL_SET.contains(this);
	}

	/**
	 * These compare identity with one constant; isPlus is true only for PLUS_c even though
	 * MATH_OPS also holds MINUS_c.
	 */
	public final boolean isEquals() { return this == EquationToken.EQUALS_c;}

	public final boolean isBoolSep() { return this == EquationToken.BOOL_SEP_c;}
	public final boolean isPlus() {return this == EquationToken.PLUS_c;}

	public static final class Companion {

		private Companion() {
		}

		/**
		 * Only calls the private constructor and ignores the marker; COMPANION passes null.
		 */
		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		public final Set<EquationToken> newSet() {
			return new HashSet<>();
		}
		public final EquationToken[] getSymbols() {
			return EquationToken.getSymbols();
		}

		public final EquationToken[] getBoolOps() {
			return EquationToken.getBoolOps();
		}

		public final EquationToken[] getMathOps() {
			return EquationToken.getMathOps();
		}

		public final EquationToken[] getNumberParts() {
			return EquationToken.getNumberParts();
		}

		/**
		 * Builds a new HashSet from the given constants; repeats collapse, so setOf(PLUS_c,
		 * PLUS_c) has size one.
		 */
		public final Set<EquationToken> setOf(EquationToken... v) {
			var s = this.newSet();
			Collections.addAll(s, v);
			return s;
		}
	}
}
