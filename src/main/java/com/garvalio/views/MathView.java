/*
 * Provides a formula editor: a text field sits above a scrolling keypad of digit, operator and
 * boolean buttons, with two pick lists for form fields or group variables and for commands. Edits
 * from keys, buttons and list picks go through beforeEdit, which suspends the
 * FormattingTextWatcher. A FormulaTextHelper insert or delete then runs on an Equation wrapping
 * the editor text, and afterEdit resumes the watcher and calls updateKeyStates. updateKeyStates
 * asks the helper which tokens may follow the cursor, enables or disables the buttons and lists,
 * and records cursorScope and fieldScope, which the list listeners read to enable their items. The
 * constructor builds the keypad, but initialize must run before measuring, since it creates the
 * editor and supplies the context, fields and scope that getScriptInserter and the editor need.
 * All children are measured and positioned inside onMeasure, so onLayout does nothing.
 */
package com.garvalio.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ColorIds;
import com.garvalio.ViewIds2;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.FormField;
import com.garvalio.common.FormFieldType;
import com.garvalio.common.FormattingTextWatcher;
import com.garvalio.common.FunctionCategory;
import com.garvalio.common.MathCommand;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.dialogs2.GroupVariableDialog;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.formula.Equation;
import com.garvalio.formula.EquationToken;
import com.garvalio.formula.FormulaTextHelper;
import com.garvalio.formula.ValueKind;
import com.garvalio.grouplist.AlwaysAllowCheck;
import com.garvalio.grouplist.FormItem;
import com.garvalio.grouplist.GroupListAdapter;
import com.garvalio.grouplist.GroupListItem;
import com.garvalio.grouplist.SelectAdapter;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListAdapterListBoxContent;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.listBox.ListBoxRecyclerAdapter;
import com.garvalio.views.listBox.RecyclerListBoxContent;
import com.garvalio.views.popup.ListPopup;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * Control for entering numeric & Logic operations
 */
public class MathView extends ViewGroup
{
	/**
	 * Created lazily by getScriptInserter and then kept; every insert, delete, validation and
	 * token query in this view goes through it.
	 */
	private FormulaTextHelper scriptInserter;
	/**
	 * Form fields passed to initialize; they feed both the helper and the field pick list.
	 */
	private List<FormField> fields;
	/**
	 * Group context from initialize; its groupAccess selects the globals for the helper, and it is
	 * handed to the variable popup and dialog.
	 */
	private GroupContext popupContext;
	/**
	 * Last measured size; viewHeight is replaced by the keypad bottom from layoutKeypad, not the
	 * height offered by the parent.
	 */
	private int viewWidth;
	private int viewHeight;

	private FormRenderer style;
	/**
	 * Field list text when enabled (error span) and when disabled (grey span), set in initialize
	 * and applied by setLabelState.
	 */
	private SpannedString pickFieldTitle;
	private SpannedString pickFieldHint;
	private ScrollView scrollView;
	private FrameLayout keypad;
	private MathEditor editor;
	private ListBox fieldList;
	private ListBox commandList;
	/**
	 * Value kind at the cursor, set by updateKeyStates with PARENT mapped to defaultScope; null
	 * until the first update, and currentScope falls back to defaultScope while it is.
	 */
	private ValueKind cursorScope;
	/**
	 * Kind of field reference the cursor can take, read by the field list to enable its items;
	 * starts as the initialize type and is narrowed by updateKeyStates.
	 */
	private ValueKind fieldScope;
	/**
	 * Formula given to initialize and applied by reloadEquation; set to null when applyFormula
	 * reports it could not be applied completely.
	 */
	private String initialEquation;

	/**
	 * Scope outside the field for command scripts
	 */
	private ValueKind defaultScope;

	/**
	 * True while the cursor sits where ALL_TEXT_c is allowed; MathKeyListener then reports a text
	 * input type and the soft keyboard is shown.
	 */
	private boolean allTextMode;
	/**
	 * Command list content from setupCommandList; fieldBox is the field list content from
	 * setupFieldAdapter.
	 */
	private ListBoxContent commandBox;
	private ListBoxContent fieldBox;
	/**
	 * Command list text when enabled (error span) and disabled (grey span), set in initialize.
	 */
	private SpannedString pickCommandTitle;
	private SpannedString pickCommandHint;

	/**
	 * Button that draws a bitmap, or a text label when no bitmap is set, centred inside the
	 * padding of its background; the delete key is built from it.
	 */
	public class BitmapButton extends Button
	{
		private Bitmap icon;
		private char charValue;
		private String label;
		private Rect bounds = new Rect();
		private Rect padding = new Rect();

		/**
		 * idRes must name a bitmap drawable, since the result of getDrawable is cast to
		 * BitmapDrawable and any other drawable type throws ClassCastException.
		 */
		public BitmapButton(Context context, int idRes, int backId)
		{
			super(context);
			icon = ((BitmapDrawable) context.getResources()
					.getDrawable(idRes))
					.getBitmap();
			setBackgroundResource(backId);
		}

		public char getChar()
		{
			return charValue;
		}

		/**
		 * Uses bounds from onLayout; the image or label is drawn before super.onDraw, so the
		 * button's own text and state paint over it.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			// draw centered bitmap/text
			Paint paint = style.getMathPadPaint();
			Drawable background = getBackground();
			background.getPadding(padding);
			// The content area is bounds minus the background padding; e.g. a 120 by 80 layout
			// gives bounds 119 by 79, and padding of 10 per side leaves 99 by 59 starting at (10,
			// 10).
			int width = bounds.width() - (padding.left + padding.right);
			int height = bounds.height() - (padding.top + padding.bottom);
			if (icon != null)
			{
				FormRenderer.drawBitmapCentered(canvas, icon, padding.left, width, padding.top, height);
			}
			else if (label != null)
			{
				FormRenderer.drawTextCentered(canvas, paint, label, padding.left, width, padding.top, height);
			}
			super.onDraw(canvas);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			// Stores the size less one pixel, in the button's own coordinates, for onDraw to
			// centre within.
			bounds.set(0, 0, right - left - 1, bottom - top - 1);
			super.onLayout(changed, left, top, right, bottom);
		}
	}

	/**
	 * Equation editor whose edits are routed through the script inserter and which updates the key states.
	 */
	private class MathEditor extends EditText
	{
		/**
		 * Formatting watcher over the editor text; suspended between beforeEdit and afterEdit so
		 * the steps of one edit are formatted once rather than per change.
		 */
		FormattingTextWatcher scriptWatcher;
		MathKeyListener keyListener;

		/**
		 * Ends an edit begun by beforeEdit: resumes the watcher first, then recomputes the key
		 * states for the current selection. Each path that calls beforeEdit must reach this,
		 * including failures, or the watcher stays suspended and onSelectionChanged stops
		 * refreshing keys.
		 */
		void afterEdit()
		{
			scriptWatcher.resume();
			updateKeyStates(this, getSelectionStart(), getSelectionEnd());
		}

		/**
		 * Reads defaultScope and getScriptInserter, so it can only run after initialize has set
		 * the scope, context and fields; installing MathKeyListener routes key presses through the
		 * helper instead of plain text editing.
		 */
		@SuppressLint("NewApi")
		MathEditor(Context context)
		{
			super(context);
			setKeyListener(keyListener = new MathKeyListener());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) setTextIsSelectable(true);
			addTextChangedListener(scriptWatcher = new FormattingTextWatcher(getScriptInserter(), this, defaultScope));
		}

		/**
		 * True if the watcher is suspended or not yet attached
		 *
		 * @return
		 */
		boolean isWatcherIdle()
		{
			// The null case covers selection callbacks raised before the constructor has attached
			// the watcher.
			return scriptWatcher != null ? scriptWatcher.isSuspended() : true;
		}

		/**
		 * Pairs with afterEdit; while suspended, onSelectionChanged skips key updates so the
		 * intermediate cursor moves of one edit do not recompute them.
		 */
		void beforeEdit()
		{
			scriptWatcher.suspend();
		}

		@Override
		protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
		{
			super.onTextChanged(text, start, lengthBefore, lengthAfter);
		}

		/**
		 * Outside an edit, cursor moves by touch or arrow keys refresh the key states here; inside
		 * an edit afterEdit does it once at the end.
		 */
		@Override
		protected void onSelectionChanged(int selStart, int selEnd)
		{
			super.onSelectionChanged(selStart, selEnd);
			// Only call update if not doing an edit on every key
			if (!isWatcherIdle()) updateKeyStates(this, selStart, selEnd);
		}

		/**
		 * Synthesizes a delete key press so the delete button takes the same MathKeyListener path
		 * as a hardware backspace.
		 */
		void deleteChar()
		{
			onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		}

		/**
		 * Called by button clicks with the button's tag character.
		 */
		void insertChar(char c)
		{
			// Make sure the text only edits one insert
			beforeEdit();
			// Process the command
			FormulaTextHelper si = getScriptInserter();
			int selStart = getSelectionStart();
			// Encapsulate then state of the view into an equation
			Equation eq = new Equation(getEditableText(), defaultScope);
			if (c == '\u201C')
			{
				selStart = si.insertCharAt(eq, c, selStart, defaultScope);
			}
			else
			{
				// Not a string so skip to the end of the value first
				selStart = si.insertCharAt(eq, c, si.skipValueEnd(eq, selStart, defaultScope), defaultScope);
			}
			// Clamps the returned position to the equation length, since a position past the end
			// of the text would make setSelection throw.
			if (selStart > eq.length()) selStart = eq.length();
			setSelection(selStart);
			// afterEdit runs after setSelection, so the key states reflect the new cursor
			// position.
			afterEdit();
			invalidate();
		}

		/**
		 * Turns key presses into helper edits and consumes every key except back, shift and the
		 * arrow keys, which go to default handling.
		 */
		private class MathKeyListener implements KeyListener
		{
			/**
			 * Result of the last onKeyDown, returned by onKeyUp for the matching release.
			 */
			boolean handled;

			@Override
			public int getInputType()
			{
				// TYPE_NULL is returned only below Honeycomb outside all-text mode; every other
				// case reports TYPE_CLASS_TEXT.
				if (allTextMode)
				{
					return InputType.TYPE_CLASS_TEXT;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) return InputType.TYPE_CLASS_TEXT;
				return InputType.TYPE_NULL;
			}

			@Override
			public boolean onKeyDown(View view, Editable eqTxt, int keyCode, KeyEvent ev)
			{
				// position is read before any edit, so the insert or delete acts at the selection
				// start as it was when the key went down.
				int position = getSelectionStart();
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_SHIFT_LEFT:
					case KeyEvent.KEYCODE_SHIFT_RIGHT:
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						// Leave these to the default handling
						handled = false;
						return false;

					case KeyEvent.KEYCODE_DEL:
						// Try to delete backward as much text as possible.
						handled = true;
						beforeEdit();
						// deleteBackward edits eqTxt in place and returns an offset that is added
						// to the selection start; e.g. a start of 5 and a return of -3 leaves the
						// cursor at 2.
						int incrementSelectedText = getScriptInserter().deleteBackward(eqTxt, position, defaultScope);
						setSelection(getSelectionStart() + incrementSelectedText);
						afterEdit();
						return true;

					default:
						// Process all printable keys
						int raw = ev.getUnicodeChar();
						// getUnicodeChar returns 0 for keys with no character; those insert
						// nothing but are still consumed by returning true.
						if (raw > 0)
						{
							try
							{
								beforeEdit();
								getScriptInserter().insertCharacter((char) raw, new Equation(eqTxt, defaultScope), position, defaultScope);
								afterEdit();
								handled = true;
							}
							catch (InvalidParameterException ex)
							{
								// Resumes the watcher and refreshes the keys even when the helper
								// rejects the character.
								afterEdit();
							}
						}
						return true;
				}
			}

			@Override
			public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent ev)
			{
				// We assume that the key up would match so no state is required
				return handled;
			}

			/**
			 * No meta key state is kept, so there is nothing to clear.
			 */
			@Override
			public void clearMetaKeyState(View view, Editable content, int states)
			{
			}

			@Override
			public boolean onKeyOther(View view, Editable text, KeyEvent event)
			{
				// Consume all other key events
				return true;
			}
		}

	}

	/**
	 * Shared by all character buttons: the tag set in addButton is unboxed to the char passed to
	 * insertChar, so a button without a Character tag would throw here.
	 */
	View.OnClickListener charClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			editor.insertChar((Character) ((Button) view).getTag());
		}
	};

	/**
	 * Used only by the delete button, which carries no character tag.
	 */
	View.OnClickListener deleteClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			editor.deleteChar();
		}
	};

	/**
	 * @param context
	 * @param attrs
	 */
	public MathView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Builds the keypad and lists only; the editor and the list contents come later from
		// initialize.
		initViews(context);
	}

	/**
	 * Lays out the editor, the number pad, the operator column, the boolean rows and the pick lists.
	 *
	 * @param activity
	 * @param width
	 *            width of the entire layout box
	 * @param height2
	 * @return returns the bottom of the scroll view holding the keypad
	 */
	private int layoutKeypad(Activity activity, int width, int height2)
	{
		// Measure with the parent control and calculate our bounds
		Resources resources = activity.getResources();
		// Height of a button row
		final int boxHeight = resources.getDimensionPixelSize(DimenIds.math_button_height);
		// Padding between the outside edge of the entire pane and the keypad
		int padding = resources.getDimensionPixelSize(DimenIds.math_padding);
		// Space between the buttons
		int cellSpacing = resources.getDimensionPixelSize(DimenIds.math_spacing);
		// The inner width is split into quarters, three for the number pad and bool rows and one
		// for the operator column; e.g. width 1080, padding 20, spacing 8 give a quarter of 260,
		// numPadWidth (780-8)/12 = 64, number buttons 248 wide and operator buttons 244 wide.
		int numPadScroll = (width - padding * 2) / 4;
		int numPadWidth = (numPadScroll * 3 - cellSpacing) / 12;
		final int numPadButtonWidth = numPadWidth * 4 - cellSpacing;
		final int opPadButtonWidth = numPadScroll - (cellSpacing * 2);
		// Places the operator column flush with the right padding; with the numbers above it
		// starts at x 816.
		int colThirdX = width - padding - opPadButtonWidth;
		// ================
		layoutEditor(width, padding);
		// ================
		// Numeric Pad
		Rect keyRect = new Rect(0, 0, numPadButtonWidth, boxHeight);
		// Key coordinates are relative to keypad, which sits inside the scroll view, so the number
		// pad starts at top 0 rather than below the editor.
		layoutNumberPad(keyRect, numPadButtonWidth, padding, 0, cellSpacing);
		// =====
		// move down to next row
		// =====
		int y = keyRect.bottom + cellSpacing;
		// Operators column on the right
		// =====
		keyRect.set(0, 0, opPadButtonWidth, boxHeight);
		// The operator column has six rows, matching the four number rows plus two bool rows, so
		// both columns end on the same line because every row is boxHeight tall.
		layoutOperatorColumn(keyRect, colThirdX, 0, cellSpacing);
		// =====
		keyRect.set(0, 0, numPadWidth * 3 - cellSpacing, boxHeight);
		// ================
		// >   | <   | =  | !=
		// ,   | AND | OR | "
		// =====
		layoutBoolRows(keyRect, padding, y, cellSpacing);
		// =====
		// Field select list,command select list
		{
			// Two lists share the width with padding on both sides and between them; e.g. 1080 and
			// 20 give 510 each, at x 20 and 550. Their heights are left to the lists.
			int listWidth = (width - padding * 3) / 2;
			// keyRect still holds the last bool button because layoutBoolRows moves the same rect.
			y = keyRect.bottom + padding;
			fieldList.measure(MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			fieldList.layout(padding, y, padding + fieldList.getMeasuredWidth(), y + fieldList.getMeasuredHeight());
			commandList.measure(MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			commandList.layout(padding * 2 + listWidth, y, padding * 2 + listWidth + commandList.getMeasuredWidth(),
					y + commandList.getMeasuredHeight());
		}
		// =====
		// layout the scroll view
		// =====
		int keypadHeight = Math.max(fieldList.getBottom(), commandList.getBottom()) + cellSpacing;
		// The scroll view begins just below the editor, which layoutEditor already placed in this
		// view's own coordinates.
		int holdingBottom = editor.getBottom() + cellSpacing;
		scrollView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(keypadHeight, MeasureSpec.EXACTLY));
		// The bottom is capped at the height offered, so a keypad taller than the remaining space
		// scrolls rather than growing the view.
		scrollView.layout(0, holdingBottom , width, Math.min(height2, holdingBottom + keypadHeight));
		keypad.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(keypadHeight, MeasureSpec.EXACTLY));
		// keypad takes its full height inside the scroll view, which is what lets it scroll.
		keypad.layout(0, 0 , width, keypadHeight);
		// This bottom becomes the measured height in onMeasure.
		return scrollView.getBottom();
	}

	/**
	 * Layout the editor at the top of the view
	 * @param width
	 * @param padding
	 * @return
	 */
	private int layoutEditor(int width, int padding)
	{
		// The editor spans the width less padding on each side and grows up to math_edit_height.
		int height = getResources().getDimensionPixelSize(DimenIds.math_edit_height);
		editor.measure(MeasureSpec.makeMeasureSpec(width - padding * 2, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));			
		int measuredHeight = editor.getMeasuredHeight();
		editor.layout(padding, padding, width - padding, padding + measuredHeight);
		return measuredHeight;
	}

	/**
	 * Lays out a button and moves the rect to the right of it
	 * 
	 * @param keyRect
	 * @param cellSpacing 
	 * @param id
	 */
	private void layoutButtonRight(Rect keyRect, int cellSpacing, int id)
	{
		// Buttons are found by id anywhere under this view, so each id must be assigned before
		// layout; the rect keeps its size and moves one cell to the right.
		Button button = (Button) findViewById(id);
		button.measure(MeasureSpec.makeMeasureSpec(keyRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(keyRect.height(), MeasureSpec.EXACTLY));
		button.layout(keyRect.left, keyRect.top, keyRect.right, keyRect.bottom);
		keyRect.offsetTo(keyRect.right + cellSpacing, keyRect.top);
	}

	/**
	 * Lays out a button and moves the rect below it
	 * 
	 * @param keyRect
	 *            rect of the button on the last call and outer location after the call
	 * @param cellSpacing
	 * @param id
	 */
	private void layoutButtonBelow(Rect keyRect, int cellSpacing, int id)
	{
		// Same as layoutButtonRight, but the rect moves one cell down.
		Button button = (Button) findViewById(id);
		button.measure(MeasureSpec.makeMeasureSpec(keyRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(keyRect.height(), MeasureSpec.EXACTLY));
		button.layout(keyRect.left, keyRect.top, keyRect.right, keyRect.bottom);
		keyRect.offsetTo(keyRect.left, keyRect.bottom + cellSpacing);
	}

	private void layoutOperatorColumn(Rect keyRect, int x, int boxY, int cellSpacing)
	{
		// op pad column
		keyRect.offsetTo(x, boxY);
		// Six buttons are stacked downward from (x, boxY), with delete on top.
		layoutButtonBelow(keyRect, cellSpacing, ViewIds.nDel);
		layoutButtonBelow(keyRect, cellSpacing, ViewIds.nPlus);
		layoutButtonBelow(keyRect, cellSpacing, ViewIds.nMinus);
		layoutButtonBelow(keyRect, cellSpacing, ViewIds.nTimes);
		layoutButtonBelow(keyRect, cellSpacing, ViewIds.nDivide);
		layoutButtonBelow(keyRect, cellSpacing, ViewIds.nMod);
	}

	/**
	 * Layout the Boolean operators in two rows
	 * 
	 * @param box
	 *            the size of the button
	 * @param leftX
	 *            left-most position of the row of buttons
	 * @param boxY
	 *            top-most position of the row of buttons
	 * @param cellSpacing
	 */
	private void layoutBoolRows(Rect box, int leftX, int boxY,int cellSpacing)
	{
		// keyRect is the caller's rect itself, so after the call it sits on the last button of the
		// second row and the caller reads its bottom.
		Rect keyRect = box;
		keyRect.offsetTo(leftX, boxY);
		// Row on all buttons anchored at the corner leftX,boxY
		layoutButtonRight(keyRect, cellSpacing, ViewIds.nGreater);
		layoutButtonRight(keyRect, cellSpacing, ViewIds.nLess);
		layoutButtonRight(keyRect, cellSpacing, ViewIds.nEquals);
		layoutButtonRight(keyRect, cellSpacing, ViewIds.nNot);
		// Back to leftX, one row down.
		keyRect.offsetTo(leftX, keyRect.bottom + cellSpacing);
		layoutButtonRight(keyRect, cellSpacing, ViewIds.nComma);
		layoutButtonRight(keyRect, cellSpacing, ViewIds.nAnd);
		layoutButtonRight(keyRect, cellSpacing, ViewIds.nOr);
		layoutButtonRight(keyRect, cellSpacing, ViewIds.nQuote);
	}

	/**
	 * Falls back to defaultScope until updateKeyStates has set cursorScope.
	 */
	private ValueKind currentScope()
	{
		return cursorScope != null ? cursorScope : defaultScope;
	}

	/**
	 * Builds the command list from each MathCommand grouped under its FunctionCategory, in the
	 * order of the category enum and then of the command enum.
	 */
	private void setupCommandList()
	{
		// =====
		// Command Pick Lists
		// =====
		List<GroupListItem> commands = new ArrayList<GroupListItem>(FunctionCategory.values().length);
		// Assemble the commands grouped by category
		Context context = getContext();
		for (FunctionCategory ft : FunctionCategory.values())
		{
			// Each category gets its own check object shared by its items; a category with no
			// commands adds nothing.
			boolean group = true;
			AlwaysAllowCheck chk = new AlwaysAllowCheck(false);
			for (MathCommand command : MathCommand.values())
			{
				if (command.getCategory() == ft)
				{
					if (group)
					{
						// Only the first command of a category carries the category label
						commands.add(new GroupListItem(chk, ft.getLabel(context), 	command.getTitle(context), command.getTipRes(), command.getHelpRes(), command));
						group = false;
					}
					else
					{
						commands.add(new GroupListItem(chk, null, 	command.getTitle(context), command.getTipRes(), command.getHelpRes(), command));
					}
				}
			}
		}
		commandBox = RecyclerListBoxContent.create(new GroupListAdapter(commands, null), false, null ,  new ListBox.ItemSelectionListener<ListBoxObjectItem<Object>>()
		{
			// Items disabled by onRender cannot be picked.
			@Override
			public boolean onItemSelectable(View view, int position, ListBoxObjectItem<Object> item)
			{
				GroupListItem li = (GroupListItem)item;
				return li.isEnabled();
			}

			@Override
			public void onItemSelected(View view, int position, ListBoxObjectItem<Object> item)
			{
				Editable eqTxt = editor.getEditableText();
				editor.beforeEdit();
				MathCommand command = (MathCommand) item.getValue();
				// Encapsulate then state of the view into an equation
				Equation eq = new Equation(eqTxt, defaultScope);
				// insertFunction returns the cursor position to use; setSelection after afterEdit
				// fires onSelectionChanged with the watcher running, so the key states are updated
				// again for that position.
				int fieldAddr = getScriptInserter().insertFunction(eq, command, command.hasArgs(), true, editor.getSelectionStart(),
						command.resolveReturnType(currentScope()), currentScope());
				editor.afterEdit();
				editor.setSelection(fieldAddr);
			}
		});
		commandBox.setContentListener(new ListBox.ContentListener()
		{			
			@Override
			public void onSelectionChanged(ListBoxContent content, List<? extends ListBoxItem> newItems)
			{
			}
			
			@Override
			public void onRender(ListBoxContent content, ListBoxRecyclerAdapter view)
			{
				// Adjust the enabled states of the items to match the scope.
				int count = view.getItemCount();
				for (int i = 0; i < count; i++)
				{
					GroupListItem item = (GroupListItem)view.getItemAt(i);
					MathCommand cmd = (MathCommand) item.getValue();
					// A command is enabled when its return type, resolved against the current
					// scope, is accepted by that scope.
					ValueKind scope = cmd.resolveReturnType(currentScope());
					item.setEnabled(isScopeVisible(scope));
				}
				// refreshLayout only hides the soft keyboard.
				refreshLayout();

			}

			@Override
			public void onAdapterChanged(ListBoxContent content, ListAdapter adapter)
			{
			}
		});
		commandList.setContent(commandBox);		
	}

	protected boolean isScopeVisible(ValueKind scope)
	{
		return currentScope().accepts(scope);
	}

	private void updateKeyStates(EditText edit, int selStart, int selEnd)
	{
		// Skipped while a range is selected, so the buttons keep their last state until the
		// selection collapses.
		if (selStart != selEnd) return;
		// Adjust the key states
		Editable eqTxt = edit.getText();
		FormulaTextHelper ig = getScriptInserter();
		Set<EquationToken> allowedKeys;
		try
		{
			allowedKeys = ig.getAllowedTokens(new Equation(eqTxt.toString(), defaultScope), selStart, defaultScope);
			// The cursor scope is the context under the cursor, the parent scope maps to the default scope.
			cursorScope = ig.getValueType(selStart,defaultScope);
			if (cursorScope == ValueKind.PARENT)
			{
				cursorScope = defaultScope;				
			}
		}
		catch (IllegalStateException ex)
		{
			// Move the cursor to the start of the invalid token.
			edit.setSelection(Math.min(ig.findTokenStart(selStart), edit.getText().length()));
			// No button state changes on this path; the setSelection above re-enters this method
			// through onSelectionChanged when the watcher is running, checking the new position.
			return;
		}
		boolean enable;
		// Delete follows canInsertAt rather than the token set.
		enable = ig.canInsertAt(selStart, defaultScope);
		setButtonEnabled(ViewIds.nDel, enable);
		enable = (allowedKeys.contains(EquationToken.MINUS_c) || allowedKeys.contains(EquationToken.NEW_NUM_VALUE_v)
				|| allowedKeys.contains(EquationToken.NUM_OP_v));
		setButtonEnabled(ViewIds.nMinus, enable);
		// Plus also accepts text operators, while times, divide and mod need NUM_OP_v.
		boolean isNumOp = allowedKeys.contains(EquationToken.NUM_OP_v);
		enable = isNumOp || allowedKeys.contains(EquationToken.TEXT_OP_v);
		setButtonEnabled(ViewIds.nPlus, enable);
		enable = isNumOp;
		setButtonEnabled(ViewIds.nTimes, enable);
		setButtonEnabled(ViewIds.nDivide, enable);
		setButtonEnabled(ViewIds.nMod, enable);
		// Not, greater and less share the BOOL1_OP_v condition.
		enable = (allowedKeys.contains(EquationToken.BOOL1_OP_v));
		setButtonEnabled(ViewIds.nNot, enable);
		setButtonEnabled(ViewIds.nGreater, enable);
		setButtonEnabled(ViewIds.nLess, enable);
		enable = (allowedKeys.contains(EquationToken.BOOL_SEP_c) || allowedKeys.contains(EquationToken.OW_BOOL_SEP_f));
		setButtonEnabled(ViewIds.nAnd, enable);
		setButtonEnabled(ViewIds.nOr, enable);
		enable = (allowedKeys.contains(EquationToken.EQUALS_c) || allowedKeys.contains(EquationToken.BOOL2_OP_v) || allowedKeys
				.contains(EquationToken.OW_BOOL_OP1_f));
		setButtonEnabled(ViewIds.nEquals, enable);
		enable = allowedKeys.contains(EquationToken.COMMA_c);
		setButtonEnabled(ViewIds.nComma, enable);
		enable = (allowedKeys.contains(EquationToken.POINT_c) || allowedKeys.contains(EquationToken.NEW_NUM_VALUE_v));
		setButtonEnabled(ViewIds.nPoint, enable);
		enable = allowedKeys.contains(EquationToken.START_PREN_c);
		setButtonEnabled(ViewIds.nSPren, enable);
		enable = allowedKeys.contains(EquationToken.END_PREN_c);
		setButtonEnabled(ViewIds.nEPren, enable);
		// ============
		// Digit keys
		// ============
		enable = ((allowedKeys.contains(EquationToken.DIGIT_c) || allowedKeys.contains(EquationToken.NEW_NUM_VALUE_v)));
		setButtonEnabled(ViewIds.n0, enable);
		setButtonEnabled(ViewIds.n1, enable);
		setButtonEnabled(ViewIds.n2, enable);
		setButtonEnabled(ViewIds.n3, enable);
		setButtonEnabled(ViewIds.n4, enable);
		setButtonEnabled(ViewIds.n5, enable);
		setButtonEnabled(ViewIds.n6, enable);
		setButtonEnabled(ViewIds.n7, enable);
		setButtonEnabled(ViewIds.n8, enable);
		setButtonEnabled(ViewIds.n9, enable);
		// ============
		// Field reference keys are set as needed
		// ============
		enable = allowedKeys.contains(EquationToken.NEW_NUM_VALUE_v) | allowedKeys.contains(EquationToken.NEW_TEXT_VALUE_v);
		// The command list opens only where a new number or text value may start; the field list,
		// set next, also where any field token may.
		setLabelState(ViewIds.nCommand, enable, pickCommandTitle,pickCommandHint);
		enable |= allowedKeys.contains(EquationToken.TEXT_FIELD_v) || allowedKeys.contains(EquationToken.NUM_FIELD_v) || allowedKeys.contains(EquationToken.PIC_FIELD_v);		
		setLabelState(ViewIds.nField,enable,pickFieldTitle,pickFieldHint);
		// The field scope is the context of the next field to the left of the cursor
		fieldScope = cursorScope;
		// When several field tokens are allowed the order is picture, then number, then text; with
		// none of them fieldScope follows cursorScope.
		if (allowedKeys.contains(EquationToken.PIC_FIELD_v)) 
		{
			fieldScope = ValueKind.PIC_FIELD;						
		}
		else if (allowedKeys.contains(EquationToken.NUM_FIELD_v)) 
		{
			fieldScope = ValueKind.NUM_FIELD;						
		}
		else if (allowedKeys.contains(EquationToken.TEXT_FIELD_v)) 
		{
			fieldScope = ValueKind.TEXT_FIELD;						
		}
		enable = allowedKeys.contains(EquationToken.NEW_TEXT_VALUE_v);
		setButtonEnabled(ViewIds.nQuote, enable);
		// All-text mode is entered or left on each full update, so moving away from an ALL_TEXT_c
		// position hides the keyboard again.
		if (allowedKeys.contains(EquationToken.ALL_TEXT_c))
			enterAllTextMode();
		else
			exitAllTextMode();
	}


	/**
	 * Number pad.
	 *
	 * <pre>
	 * +---+---+---+
	 * | 7 | 8 | 9 |
	 * +---+---+---+
	 * | 4 | 5 | 6 |
	 * +---+---+---+
	 * | 1 | 2 | 3 |
	 * +---+---+---+---+
	 * | 0 | . | ( | ) |
	 * +---+---+---+---+
	 * </pre>
	 *
	 * @param keyRect 	rectangle we keep reusing
	 * @param numPadWidth
	 *            single button width
	 * @param left
	 *            left position of the numpad within the view
	 * @param top
	 *            top position of the numpad within the view
	 * @param padding
	 *            space between the buttons
	 */
	private void layoutNumberPad(Rect keyRect, int numPadWidth, int left, int top, int padding)
	{
		// Row 1
		keyRect.offsetTo(left, top);
		// The parameter named padding is the cell spacing passed by layoutKeypad.
		layoutButtonRight(keyRect, padding, ViewIds.n7);
		layoutButtonRight(keyRect, padding, ViewIds.n8);
		layoutButtonRight(keyRect, padding, ViewIds.n9);
		// Row 2
		keyRect.offsetTo(left, keyRect.bottom + padding);
		layoutButtonRight(keyRect,padding, ViewIds.n4);
		layoutButtonRight(keyRect,padding, ViewIds.n5);
		layoutButtonRight(keyRect,padding, ViewIds.n6);
		// Row 3
		keyRect.offsetTo(left, keyRect.bottom + padding);
		layoutButtonRight(keyRect,padding, ViewIds.n1);
		layoutButtonRight(keyRect,padding, ViewIds.n2);
		layoutButtonRight(keyRect,padding, ViewIds.n3);
		// Row 4
		keyRect.offsetTo(left, keyRect.bottom + padding);
		layoutButtonRight(keyRect,padding, ViewIds.n0);
		// The last three keys share the width of two normal keys; e.g. numPadWidth 248 and spacing
		// 8 give (496-8)/3 = 162, so after 0 at x 20 to 268 the keys start at 276, 446 and 616,
		// ending at 778.
		int bigColumnWidth = (numPadWidth * 2 - padding) / 3;
		// Only the width changes; left and top stay where the 0 key moved the rect.
		keyRect.set(keyRect.left, keyRect.top, keyRect.left + bigColumnWidth, keyRect.bottom);
		layoutButtonRight(keyRect,padding, ViewIds.nPoint);
		layoutButtonRight(keyRect,padding, ViewIds.nSPren);
		layoutButtonRight(keyRect,padding, ViewIds.nEPren);
	}

	private void setLabelState(int id, boolean enable, SpannedString title, SpannedString hint)
	{
		ListBox b = (ListBox) findViewById(id);
		if (b != null)
		{
			// Enabled lists show the title span and disabled ones the grey hint span; nothing
			// happens if no view has the id.
			b.setEnabled(enable);
			// Special text treatment for field and command buttons
			if (enable)
			{
				b.setText(title);
			}
			else
			{
				b.setText(hint);
			}
		}
	}

	private void setButtonEnabled(int nPoint, boolean shown)
	{
		View v = findViewById(nPoint);
		// An id with no matching view is ignored.
		if (v != null) v.setEnabled(shown);
	}

	/**
	 * Opens the group variable popup anchored at view and acts on the chosen item by its state;
	 * states other than 0, 2 and 4 do nothing.
	 */
	private void showFieldPicker(final View view)
	{
		GroupVarsManager.INSTANCE.showPopup(popupContext, view, false, null, null, (popup,position,item) ->
		{
			ListBoxObjectItem  li = (ListBoxObjectItem) (((ListPopup)popup).getItemAt(position));
			switch (li.getState())
			{
				case 0:
				{
					// Insert a variable reference
					FormEntry ve = (FormEntry) li.getValue();
					PopupViewLayout.getPopupLayout(view).dismissAll();
					Editable eqTxt = editor.getEditableText();
					editor.beforeEdit();
					Equation eq = new Equation(eqTxt, defaultScope);
					getScriptInserter().insertVariableRef(eq, ve.getName(), editor.getSelectionStart(),ve.getEditor(), defaultScope);
					editor.afterEdit();
					break;
				}
				// State 2 opens a dialog to add a variable; when it completes, the values are
				// reloaded and, through post on this view's message queue, the popup is closed and
				// the picker reopened with the new list.
				case 2:
					// User add var
					new GroupVariableDialog(popupContext, () ->
						// Reload the group values, then reopen the picker to show the results
						GroupVarsManager.INSTANCE.loadListValues(popupContext,false, null, null, list ->
						{
							post(() ->
							{
								PopupViewLayout.getPopupLayout(view).dismissPopup(popup.getPopupId());
								showFieldPicker(view);
							});
							return Unit.INSTANCE;
						})).show();
					break;
				case 4:
				{
					// Insert a text value
					String text = li.getSubLabel().toString();
					PopupViewLayout.getPopupLayout(view).dismissAll();
					Editable eqTxt = editor.getEditableText();
					editor.beforeEdit();
					Equation eq = new Equation(eqTxt, defaultScope);
					getScriptInserter().insertVariableRef(eq, text, editor.getSelectionStart(),ValueKind.TEXT, defaultScope);
					editor.afterEdit();
					break;
				}
			}
			return Unit.INSTANCE;
		});
	}

	private FormulaTextHelper getScriptInserter()
	{
		// Needs popupContext and fields from initialize; the helper is built once, so later
		// changes to either are not seen by it.
		if (scriptInserter == null)
		{
			scriptInserter = new FormulaTextHelper(getContext(), GroupVarsManager.INSTANCE.getGlobals(popupContext.groupAccess), fields);
		}
		return scriptInserter;
	}

	/**
	 * Add a boolean operator button showing its symbol
	 * @param context
	 * @param keypad
	 * @param ch
	 * @param id
	 */
	private void addBoolSymbolButton(Context context, FrameLayout keypad, char ch, final int id)
	{
		addButton(context, keypad, ch, String.valueOf(ch), id,ViewIds2.math_btn_bool_sym);
	}

	/**
	 * Add a boolean operator button showing a word
	 * @param context
	 * @param keypad
	 * @param ch
	 * @param text
	 * @param id
	 */
	private void addBoolWordButton(Context context, FrameLayout keypad, char ch, String text, final int id)
	{
		addButton(context, keypad, ch, text, id,ViewIds2.math_btn_bool_word);
	}

	/**
	 * Inflates a styled button from the given layout, stores ch as its tag for charClickListener
	 * and adds it to keypad; the missing parent at inflation does not matter, since layoutKeypad
	 * sizes each button explicitly.
	 */
	private void addButton(Context context, FrameLayout keypad, char ch, String text, final int id,int layout)
	{
		Button button = (Button) LayoutInflater.from(context).inflate(layout, null);
		button.setText(text);
		button.setTag(ch);
		button.setId(id);
		keypad.addView(button);
		button.setOnClickListener(charClickListener);
	}

	private void addControlButton(Context context, FrameLayout keypad, char ch, final int id)
	{
		addButton(context, keypad, ch, String.valueOf(ch), id, ViewIds2.math_btn_ctrl);
	}

	/**
	 * Add a delete button giving it an image and id.
	 * @param context
	 * @param keypad
	 * @param resId
	 * @param id
	 * @param list
	 */
	private void addDeleteButton(Context context, FrameLayout keypad, int resId, final int id, View.OnClickListener list)
	{
		// The state-list background is drawn behind the icon by BitmapButton.
		BitmapButton button = new BitmapButton(context, resId, DrawableIds.math_btn_del_states);
		button.setId(id);
		keypad.addView(button);
		button.setOnClickListener(list);
	}

	private void insertText(String spec)
	{
		// A non-empty spec is applied through applyFormula inside an edit; a null or empty one
		// only refreshes the keys as if the cursor were at 0.
		if (!TextUtils.isEmpty(spec))
		{
			editor.beforeEdit();
			boolean complete = getScriptInserter().applyFormula(editor.getEditableText(), spec,defaultScope);
			if (!complete)
			{
				// Path failed forget about it
				initialEquation = null;
			}
			editor.afterEdit();
		}
		else
		{
			updateKeyStates(editor, 0, 0);
		}
	}

	private void addEditor(Context context)
	{
		// The editor is a direct child of this view, not of keypad, so it stays fixed above the
		// scrolling keys.
		editor = new MathEditor(context);
		editor.setGravity(Gravity.TOP);
		editor.setTextAppearance(context, StyleIds.TextAppearance_MathField);
		editor.setBackgroundResource(DrawableIds.math_edit);
		addView(editor);
	}

	private void addNumberButton(Context context, FrameLayout keypad, char ch, final int id)
	{
		addButton(context, keypad, ch, String.valueOf(ch), id, ViewIds2.math_btn_num);
	}

	private void addOperatorButton(Context context, FrameLayout keypad, char ch, final int id)
	{
		addButton(context, keypad, ch, String.valueOf(ch), id,ViewIds2.math_btn_ops);
	}

	/**
	 * Builds the scroll view, the keypad inside it and every keypad child; each button gets its
	 * character tag and id here, and layoutKeypad later finds them by id.
	 */
	private void initViews(Context context)
	{
		// =====
		// Now add 0-9 and math ops in appropriate groups
		// =====
		addView( scrollView = new ScrollView(context));
		scrollView.addView(keypad = new FrameLayout(context));
		// ===
		addDeleteButton(context, keypad, DrawableIds.ic_del,  ViewIds.nDel, deleteClickListener);
		// ===
		addNumberButton(context, keypad, '0', ViewIds.n0);
		addNumberButton(context, keypad, '1', ViewIds.n1);
		addNumberButton(context, keypad, '2', ViewIds.n2);
		addNumberButton(context, keypad, '3', ViewIds.n3);
		addNumberButton(context, keypad, '4', ViewIds.n4);
		addNumberButton(context, keypad, '5', ViewIds.n5);
		addNumberButton(context, keypad, '6', ViewIds.n6);
		addNumberButton(context, keypad, '7', ViewIds.n7);
		addNumberButton(context, keypad, '8', ViewIds.n8);
		addNumberButton(context, keypad, '9', ViewIds.n9);
		addNumberButton(context, keypad, '.', ViewIds.nPoint);
		addOperatorButton(context, keypad, ',', ViewIds.nComma);
		// ===
		addOperatorButton(context, keypad, '+', ViewIds.nPlus);
		addOperatorButton(context, keypad, '-', ViewIds.nMinus);
		addOperatorButton(context, keypad, '*', ViewIds.nTimes);
		addOperatorButton(context, keypad, '/', ViewIds.nDivide);
		addOperatorButton(context, keypad,'%',ViewIds.nMod);
		// =====
		// ( ) chars
		// =====
		addOperatorButton(context, keypad, '(', ViewIds.nSPren);
		addOperatorButton(context, keypad, ')', ViewIds.nEPren);
		// =====
		// Boolean is done in two rows
		// =====
		addBoolSymbolButton(context, keypad, '>', ViewIds.nGreater);
		addBoolSymbolButton(context, keypad, '<', ViewIds.nLess);
		addBoolSymbolButton(context, keypad, '=', ViewIds.nEquals);
		addBoolWordButton(context, keypad, '!',"!=", ViewIds.nNot);
		addBoolWordButton(context, keypad, '&',"AND", ViewIds.nAnd);
		addBoolWordButton(context, keypad, '|',"OR", ViewIds.nOr);
		// Opening quote, the one character insertChar places at the cursor without first skipping
		// to the value end.
		addControlButton(context, keypad,'\u201C',ViewIds.nQuote);
		// =====
		// Field Pick list
		// =====
		SailUtils.applyEntryStyle(context, fieldList = new ListBox(context));
		fieldList.setId(ViewIds.nField);
		keypad.addView(fieldList);
		// Field Command list
		// =====
		SailUtils.applyEntryStyle(context, commandList = new ListBox(context));
		commandList.setId(ViewIds.nCommand);
		keypad.addView(commandList);			
	}

	private void setupFieldAdapter(List<FormField> fields)
	{
		List<GroupListItem> regs = new ArrayList<GroupListItem>(fields.size());
		// Assemble the field reference list under categories.
		Context context = getContext();
		FormFieldType ft = null;
		for (FormField field : fields)
		{
			// A header label is added whenever the entry type differs from the previous field, so
			// only consecutive fields of one type share a header; e.g. types A, A, B, A give
			// headers on the first, third and fourth items.
			if (ft != field.getEntryType())
			{
				ft = field.getEntryType();
				regs.add(new FormItem(field,ft.getLabel(context),DrawableIds.category_background,false));
			}
			else
			{
				regs.add(new FormItem(field,null,-1,false));				
			}
		}
		// Add the group field variables items
		regs.add(new GroupListItem(context.getString(ResourceIds.groupVariables),ColorIds.variableGreen,context.getString(ResourceIds.selectVariableTextValue),-1,-1,null));
		fieldBox = ListAdapterListBoxContent.create(new SelectAdapter(regs), false, null ,new ListBox.ItemSelectionListener<ListBoxObjectItem<Object>>()
		{
			@Override
			public boolean onItemSelectable(View view,int position,ListBoxObjectItem<Object> item)
			{
				if (!(item instanceof FormItem))
				{
					// Special items for group var
					showFieldPicker(view);
					// Picking it opens the popup picker and returns false, so the list does not
					// select it.
					return false;
				}
				GroupListItem li = (GroupListItem)item;				
				return li.isEnabled();
			}			

			@Override
			public void onItemSelected(View view, int position, ListBoxObjectItem<Object> item)
			{
				if (item instanceof FormItem)
				{
					// Insert a field reference
					FormField field = ((FormItem)item).getForm();
					Editable eqTxt = editor.getEditableText();
					editor.beforeEdit();
					Equation eq = new Equation(eqTxt, defaultScope);
					// Inserts the field's label and hint as a reference of its display type at the
					// cursor.
					getScriptInserter().insertFieldRef(eq, field.getLabel(), field.getHint(), editor.getSelectionStart(), field.getDisplayType(), defaultScope);
					editor.afterEdit();
				}
			}
		});
		fieldBox.setContentListener(new ListBox.ContentListener()
		{
			@Override
			public void onSelectionChanged(ListBoxContent content, List<? extends ListBoxItem> newItems)
			{
			}
			
			@Override
			public void onAdapterChanged(ListBoxContent content, ListAdapter adapter)
			{
				// ============
				// Adjust the scope for each item
				// ============
				for (int i = 0; i < adapter.getCount(); i++)
				{
					// FormItems are enabled when fieldScope accepts their display type; the group
					// variables item is disabled while fieldScope is one of the three field kinds.
					GroupListItem item = (GroupListItem)adapter.getItem(i);
					if (item instanceof FormItem)
					{
						ValueKind vt = ((FormItem)item).getForm().getDisplayType();
						item.setEnabled(fieldScope.accepts(vt));					
					}
					else
					{
						// Disable group var for non-value fields
						item.setEnabled(fieldScope != ValueKind.PIC_FIELD && fieldScope != ValueKind.TEXT_FIELD && fieldScope != ValueKind.NUM_FIELD);
					}
				}
				refreshLayout();
			}

			@Override
			public void onRender(ListBoxContent content, ListBoxRecyclerAdapter view)
			{
			}
		});
		fieldList.setContent(fieldBox);
	}

	/**
	 * Shows the soft keyboard; MathKeyListener reports a text input type while allTextMode is set.
	 */
	private void enterAllTextMode()
	{
		allTextMode = true;
		SailUtils.showKeyboard(editor);
	}

	private void exitAllTextMode()
	{
		allTextMode = false;
		refreshLayout();
	}

	public void refreshLayout()
	{
		// Only hides the soft keyboard for the editor; called after list renders and adapter
		// changes, on leaving all-text mode and on a successful submit.
		SailUtils.hideKeyboard(editor);
	}

	public boolean submitEquation(Activity act)
	{
		// Null or empty text means the formula was accepted or the editor is empty; otherwise the
		// message is shown through the application, which must be a ScannerView, and false is
		// returned.
		String msg = buildEquation();
		if (TextUtils.isEmpty(msg))
		{
			refreshLayout();
			return true;
		}
		// Show the validation message
		ScannerView app = (ScannerView)act.getApplication();
		app.showMessage(msg,0);
		return false;
	}

	public void initialize(GroupContext gctx,String spec, List<FormField> fields2, String cfg,ValueKind type)
	{
		// Must run before the view is measured: it sets the state that getScriptInserter and
		// MathEditor read, builds both list contents and creates the editor. defaultScope is
		// assigned before addEditor because the editor constructor hands it to its watcher; spec
		// is only stored here and reloadEquation applies it.
		this.popupContext = gctx;
		this.fields = fields2;
		this.initialEquation = spec;
		this.defaultScope = type;
		this.fieldScope = type;
		pickFieldTitle = SpannableTextKt.errorSpanned("Pick Field");
		pickFieldHint = SpannableTextKt.greySpanned("Pick Field");
		pickCommandTitle = SpannableTextKt.errorSpanned("Pick Command");
		pickCommandHint = SpannableTextKt.greySpanned("Pick Command");		
		setupFieldAdapter(fields2);
		setupCommandList();
		addEditor(getContext());
	}

	/**
	 * Validate the equation in the editor
	 * @return the validation message, or null when the editor is empty
	 */
	public String buildEquation()
	{
		Editable eqTxt = editor.getText();
		String msg = null;
		// An empty editor is not validated and yields null, which submitEquation treats as
		// success.
		if (eqTxt.length() > 0)
		{
			msg = getScriptInserter().validateFormula(null,new Equation(eqTxt,defaultScope));
		}
		return msg;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}

	public String getEquation()
	{
		// Raw editor text, without validation.
		return editor.getText().toString();
	}

	public void reloadEquation()
	{
		// Applies the formula from initialize, or only refreshes the keys if it is null, empty or
		// was cleared by a failed apply.
		insertText(this.initialEquation);
	}

	@Override
	protected void onFinishInflate()
	{
		// style is assigned only here, and BitmapButton.onDraw reads its paint, so the delete
		// button draws correctly only when this view comes from an inflated layout.
		style = FormRenderer.getInstance();
		super.onFinishInflate();
	}

	/**
	 * Empty because onMeasure already measured and positioned every child through layoutKeypad.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	@Override
	protected void onMeasure(int w, int h)
	{
		viewWidth = MeasureSpec.getSize(w);
		viewHeight = MeasureSpec.getSize(h);
		// The context must be an Activity, as layoutKeypad is passed it cast; the height reported
		// is the scroll view bottom, which can be less than the height offered.
		viewHeight = layoutKeypad((Activity) getContext(), viewWidth, viewHeight);
		setMeasuredDimension(viewWidth, viewHeight);
	}


}
