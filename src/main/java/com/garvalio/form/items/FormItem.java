package com.garvalio.form.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvalio.ColorIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.AsyncSearch;
import com.garvalio.common.FormRenderer;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormItemsDao;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.ConnectionLink;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.UpdateDispatcher;
import com.garvalio.form.element.BoxItemView;
import com.garvalio.form.element.FormItemView;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.PictureField;
import com.garvalio.entry.format.SignatureField;
import com.garvalio.entry.format.TextFieldControl;
import com.garvalio.form.layout.FormLayout;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.form.layout.OrientationBounds;
import com.garvalio.tablecontrol.BaseControl;
import com.garvalio.tablecontrol.ButtonControl;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.form.DialogActions;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.listBox.ListBoxObjectItem;

import rx.Single;
import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class FormItem extends View {

	public enum VisibilityState {
		NORMAL(false), ERROR(true), ERROR_DISABLED(true), DISABLED(false);
		private final boolean error;

		VisibilityState(boolean irue) {
			this.error = irue;
		}

		public boolean isError() {
			return this.error;
		}

		/**
		 * Toggles only the enabled half of the state and keeps the error flag. For example, ERROR
		 * with false gives ERROR_DISABLED.
		 */
		public VisibilityState withEnabled(boolean isEnabled) {
			switch (this) {
			case DISABLED:
			case NORMAL:
				return isEnabled ? NORMAL : DISABLED;
			case ERROR:
			case ERROR_DISABLED:
				return isEnabled ? ERROR : ERROR_DISABLED;
			default:
				throw new IllegalStateException("FormItem.VisivilityState setEnabled");
			}
		}
	}

	public enum OperationalState {
		/**
		 * no layout item has been attached yet
		 */
		NEED_INIT,
		/**
		 * there is no layout item available
		 */
		HAS_NO_LAYOUT,
		/**
		 * there is a layout item available
		 */
		ACTIVE,
		/**
		 * there is a layout item available and this is marked hidden
		 */
		HIDDEN,
		DISABLED,
		/**
		 * user actions are ignored
		 */
		IGNORE_USERS;

		/**
		 * Only ACTIVE and IGNORE_USERS swap with the disabled flag. Every other state, including
		 * DISABLED, passes through unchanged.
		 */
		public static OperationalState transition(boolean disabled, OperationalState state) {
			switch (state) {
			case NEED_INIT:
			case HAS_NO_LAYOUT:
			case HIDDEN:
			case DISABLED:
				return state;
			case ACTIVE:
				return disabled ? IGNORE_USERS : state;
			case IGNORE_USERS:
				return disabled ? state : ACTIVE;
			default:
				throw new IllegalStateException("FormItem.OperationalState missing " + state);
			}
		}
	}

	public int hitDistance(int x, int y, int slop) {
		// getScreenRect returns the cached screenRect itself, not a copy, so every inset below
		// changes the shared rect and must be undone on each path before returning.
		Rect bounds = getScreenRect();

		// box items are never hit directly
		boolean hitDirectly = bounds.contains(x, y) && !(this instanceof BoxItemView);
		if (hitDirectly) {
			double deltaX = Math.abs(bounds.centerX() - x);
			double deltaY = Math.abs(bounds.centerY() - y);
			double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
			// Direct hits return a value of zero or less, so they always rank ahead of slop hits,
			// which are zero or more. Nearer the centre gives a lower value: 30 px from the centre
			// gives -99970, and 50 px gives -99950. Only a distance of 100000 or more is capped at
			// 0.
			return Math.min(0, (int) distance - 100 * 1000);
		}

		// Grows the rect by slop on every side so near misses still count. The matching
		// inset(slop, slop) on both branches puts the shared rect back.
		bounds.inset(-slop, -slop);
		if (bounds.contains(x, y)) {
			bounds.inset(slop, slop);

			// Inside the horizontal span, the result is the distance to the nearer top or bottom
			// edge. With bounds 0..100 and slop 10, a point at y=105 gives 5.
			if (x >= bounds.left && x <= bounds.right) {
				return Math.min(Math.abs(bounds.top - y), Math.abs(bounds.bottom - y));
			} else if (y >= bounds.top && y <= bounds.bottom) {
				return Math.min(Math.abs(bounds.left - x), Math.abs(bounds.right - x));
			} else {
				// Outside both spans the point lies in a corner band, so the result is the
				// straight-line distance to the nearest corner.
				double minX = Math.min(Math.abs(bounds.left - x), Math.abs(bounds.right - x));
				double minY = Math.min(Math.abs(bounds.top - y), Math.abs(bounds.bottom - y));
				return (int) Math.sqrt((minX * minX) + (minY * minY));
			}
		} else {
			bounds.inset(slop, slop);
		}

		// Outside the slop band the item cannot be hit. MAX_VALUE makes it lose against any item
		// that can.
		return Integer.MAX_VALUE;
	}

	/**
	 * Update the layout bounds with the current view position.
	 * @param formLayout
	 */
	public void refreshBounds(FormLayout formLayout) {
		if (updateBounds(getLeft(), getTop(), getRight(), getBottom())) {
			if (formLayout != null)
				formLayout.markModified();
		}
		if (formLayout != null)
			formLayout.markModified();
	}

	/**
	 * @return true if this FormItem has no layout item attached
	 */
	public boolean hasNoLayout() {
		return state == OperationalState.HAS_NO_LAYOUT;
	}

	protected void drawPromptLabel(PdfWriter pw, Rect container, PdfStyle style) {
		String prompt = style.getString("prompt");
		if (!TextUtils.isEmpty(prompt)) {
			int promptColor = style
					.getInt("promptColor", pw.getContext().getResources().getColor(ColorIds.darkblue));

			pw.drawTextBlock(container, style.getTextStyle(), promptColor, prompt);
		}
	}

	final public GroupContext formContext;
	protected FormController form;
	public Rect baseRect;
	protected Rect screenRect;
	protected Rect viewRect;
	protected FormRenderer drawer;
	protected String displayName;

	protected FormDbItem dbItem;

	public boolean hasRecordId() {
		// -1 marks an item without a record id.
		return getFormDbItem().getRecId() != -1L;
	}

	protected String name;
	private OperationalState state = OperationalState.NEED_INIT;
	protected VisibilityState visibility = VisibilityState.NORMAL;

	protected List<Drawable> drawables;
	private List<View> extraViews;
	protected boolean selected;
	private Rect selection;
	private int format = EntryFormat.FORMAT_TEXT.getSqlType();
	private FormDataSet formDataSet;
	private LayoutItem layoutItem;
	private TextView promptView;
	private ImageButton promptButton;

	/**
	 * Allocate a new active form item
	 */
	public FormItem(GroupContext context, FormController form, FormDbItem dbItem, FormDataSet formDataSet) {
		super(context.context);
		this.formContext = context;
		this.form = form;
		this.dbItem = dbItem;
		this.formDataSet = formDataSet;
		this.name = dbItem.getName();
		this.displayName = dbItem.getDisplayName();
		this.format = dbItem.getFlags();
	}

	public static FormItem createFormItem(GroupContext context, FormController form, FormDbItem dbItem,
			FormDataSet formDataSet, FormRenderer drawer) {
		FormItem result = null;
		switch (dbItem.getDataType()) {
		case 0:
			result = TextFieldControl.createControl(context, form, dbItem, formDataSet, drawer);
			break;
		case 1:
			result = FormItemView.create(context, form, dbItem, formDataSet, drawer);
			break;
		case 2:
			result = BaseControl.createForType(context, form, dbItem, formDataSet, drawer);
			break;
		default:
			throw new IllegalStateException("FormItem.createFormItem type does not match " + dbItem.getDataType());
		}
		return result;
	}

	/**
	 * 
	 * @return True when the hidden flag of the layout item changes.
	 */
	private boolean applyLayoutState(boolean isHidden) {
		boolean result = false;
		if (layoutItem != null)
			if (layoutItem.setHidden(isHidden)) {
				// The operational state is recomputed only when the hidden flag really changed.
				// Otherwise it stays as it was.
				state = layoutItem.getItemState(this.state);
				result = true;
			}
		return result;
	}

	private void layoutWithRect(Context context, Rect rect, boolean expandedSignature, boolean magnifier,
			int labelHeight, int textHeight) {
		// The subclass lays out its parts before measure, so measureWidth and measureHeight can
		// use them.
		layoutFor(context, rect, labelHeight, textHeight);
		if (expandedSignature)
			layoutBounds(rect, magnifier);
		// EXACTLY pins the measured size to the rect, so the layout call below places the view on
		// exactly this rect.
		measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
		// View.layout reaches onLayout when the frame changes or a layout is requested. onLayout
		// runs updateBounds, which writes this rect back into the layout item and refreshes
		// screenRect and viewRect.
		layout(rect.left, rect.top, rect.left + getMeasuredWidth(), rect.top + getMeasuredHeight());
	}

	public abstract void layoutBounds(Rect rect, boolean magnifier);

	public abstract void layoutFor(Context context, Rect rect, int labelHeight, int textHeight);

	/**
	 * Setup this form item with a layout item for the current renderer and apply the intent data.
	 */
	public void bindForm(FormRenderer drawer, FormLayout formLayout, Intent intent) {

		LayoutItem layoutItem = new OrientationBounds().getItem(drawer.isEnabled());
		// Must run before applyIntentAndRefresh, which dereferences layoutItem.
		bindLayoutItem(layoutItem, drawer);
		applyIntentAndRefresh(intent, formLayout);
		onFormUpdated();
	}

	/**
	 * Loads the layout data from the intent and marks the layout modified when it changed.
	 */
	public void applyIntentAndRefresh(Intent intent, FormLayout formLayout) {
		if (this.layoutItem.loadFromIntent(intent))
			formLayout.markModified();

		invalidate();
	}

	public void updateEnabled(boolean isEnabled, FormLayout fl) {
		if (applyLayoutState(isEnabled))
			fl.markModified();
	}

	/**
	 * Set up the layout information of this item.
	 * 
	 * @param layoutItem
	 * @param drawer
	 */
	public void bindLayoutItem(LayoutItem layoutItem, FormRenderer drawer) {
		this.drawer = drawer;
		this.layoutItem = layoutItem;
		this.screenRect = layoutItem.getBounds();
		this.viewRect = computeViewRect(this.layoutItem);
		this.state = layoutItem.getItemState(this.state);
	}

	public void attachLayout(FormRenderer drawer) {
		this.drawer = drawer;
		// Replaces any earlier state such as HIDDEN or IGNORE_USERS. Only the presence of a layout
		// item decides the result.
		if (layoutItem == null) {
			state = OperationalState.HAS_NO_LAYOUT;
		} else {
			state = OperationalState.ACTIVE;
		}
	}

	public void setIgnoreUsers(boolean ignoreUsers) {
		state = OperationalState.transition(ignoreUsers, state);
		// The view is switched only for the two states that transition can toggle. Other states
		// leave it as it is.
		switch (state) {
		case ACTIVE:
			setActiveView(true);
			break;
		case IGNORE_USERS:
			setActiveView(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Taps are ignored unless the item is active (not hidden, disabled or ignoring users).
	 */
	public boolean isBusy() {
		return state != OperationalState.ACTIVE;
	}

	/**
	 * @return true if the format marks a dictionary item
	 */
	protected boolean releaseItems() {
		return FormItemsDao.isDictionary(format);
	}

	/**
	 * Updates the layout item bounds and the cached screen and view rects.
	 * 
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public boolean updateBounds(int left, int top, int right, int bottom) {
		boolean result = layoutItem.setBounds(left, top, right, bottom, supportsEditing());
		this.screenRect = layoutItem.getBounds();
		this.viewRect = computeViewRect(this.layoutItem);
		return result;
	}

	/**
	 * 
	 * @param layoutItem
	 * @return
	 */
	protected abstract Rect computeViewRect(LayoutItem layoutItem);

	/**
	 * Do this action on the selected view
	 * 
	 * @param context
	 * @param id
	 * @param screenRect
	 * @param drawer
	 * @param formController
	 * @param intent
	 */
	abstract public void performAction(Context context, int id, Rect screenRect, FormRenderer drawer,
			String formController, Intent intent);

	@Override
	protected void onDraw(Canvas canvas) {
		drawContent(canvas);
		// Selection is drawn after the content so the highlight appears on top.
		drawSelection(canvas);
		super.onDraw(canvas);
	}

	/**
	 * Draw the contents of the form item on the passed-in {@link Canvas}.
	 * 
	 * @param canvas
	 */
	public abstract void drawContent(Canvas canvas);

	abstract public void refreshView();

	/**
	 * Draws the icons at the right end of the rect and returns the remaining area.
	 */
	protected Rect drawIconsAndTrim(Rect rect, Canvas canvas) {
		// Icons are placed right to left, each centred vertically. With rect.right 200 and two 24
		// px icons they land at 176..200 and 152..176, and the returned rect ends at 152. The
		// passed rect itself is not changed.
		if (drawables != null && drawables.size() != 0) {
			int right = rect.right;
			for (Drawable drawable : drawables) {
				int top = rect.top + (rect.height() - drawable.getIntrinsicHeight()) / 2;
				right = right - drawable.getIntrinsicWidth();

				drawable.setBounds(right, top, right + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());

				drawer.drawTransparentButton(canvas, drawable);
			}
			rect = new Rect(rect.left, rect.top, right, rect.bottom);
		}
		return rect;
	}

	protected void addIcon(int drawableId) {
		// -1 means no icon and is skipped.
		if (drawableId != -1) {
			if (drawables == null)
				drawables = new ArrayList<>();
			drawables.add(getResources().getDrawable(drawableId));
		}
	}

	/**
	 * @param focusableFlag
	 */
	public void setFocusableFlag(boolean focusableFlag) {
	}

	/**
	 * Draws the selection box.
	 * 
	 * @param canvas
	 */
	public void drawSelection(Canvas canvas) {
		if (selection != null) {
			Rect bounds = getScreenRect();
			drawer.drawSelectedHighlight(canvas, bounds.width(), bounds.height());
		}
	}

	/**
	 * Add to a group as the next (last) view, or as the first one when {@link #isInsertedFirst()} is true.
	 * 
	 * @param viewGroup
	 * @param focusChangeListener
	 */
	public void addToGroup(ViewGroup viewGroup, OnFocusChangeListener focusChangeListener) {
		setFocusable(focusChangeListener);
		if (isInsertedFirst()) {
			viewGroup.addView(this, 0);
		} else {
			viewGroup.addView(this);
		}

		// The id is the child count after adding, even when the view went to index 0. It therefore
		// reflects how many views the group holds, not this view's position.
		setId(viewGroup.getChildCount());
	}

	/**
	 * Runs any commands that should execute when this form looses input focus
	 * 
	 * @return observable that completes after the command group has been executed.
	 */
	public Single<Boolean> executeCommandsAsync() {
		List<CommandGroup> lostFocusCmds = dbItem.getLostFocusActions(formContext);
		if (lostFocusCmds != null) {
			final PublishSubject<CommandResult> subject = PublishSubject.create();
			((CommandExecuter.CommandRunner) formContext.getActivity()).runCommands(formDataSet, lostFocusCmds,
					subject, -1, false, false, null);
			return subject.map(result -> true).toSingle();
		} else {
			return Single.just(true);
		}
	}

	/**
	 * True if the field can be edited.
	 * 
	 * @return
	 */
	public boolean canEdit() {
		return !hasNoLayout() && !FormItemsDao.isHidden(format) && !isHiddenOrNoLayout();
	}

	public boolean isHiddenOrNoLayout() {
		return hasNoLayout() || state == OperationalState.HIDDEN;
	}

	public boolean hasSelection() {
		return selection != null;
	}

	/**
	 * Runs any commands that should execute when this form looses input focus
	 * 
	 * @param hasFocus
	 */
	protected void runLostFocusCmds(boolean hasFocus) {
		if (!hasFocus) {
			List<CommandGroup> lostFocusCmds = getLostFocusCmds();
			if (lostFocusCmds != null) {
				((CommandExecuter.CommandRunner) formContext.getActivity()).runCommands(formDataSet, lostFocusCmds,
						CommandExecuter.NO_OP_RESULT, -1, false, false, null);
			}
		}
	}

	/**
	 * Shows or hides the prompt and the extra views and updates the layout and data state.
	 */
	public void setItemVisible(boolean isVisible) {
		// The layout item's hidden flag is the inverse of visibility.
		applyLayoutState(!isVisible);
		BaseField dataSet = getDataSet();
		if (dataSet != null) {
			dataSet.setEditable(isVisible);
		}
		// INVISIBLE rather than GONE, so hidden prompts and buttons keep their place in the
		// layout.
		int visibility = isVisible ? View.VISIBLE : View.INVISIBLE;
		if (promptView != null) {
			promptView.setVisibility(visibility);
		}
		if (promptButton != null) {
			promptButton.setVisibility(visibility);
		}
		if (extraViews != null) {
			for (View view : extraViews) {
				view.setVisibility(visibility);
			}
		}
	}

	/**
	 * Stores the data for this control in the intent.
	 * 
	 * @param intent
	 */
	public void applyIntent(Context context, Intent intent) {
		getFormDbItem().writeToIntent(context, intent);
		this.layoutItem.saveToIntent(intent);
	}

	public void applyDataState(BaseField dataField) {
		if (dataField != null) {
			// The data field's editable flag drives visibility, and its visible flag drives
			// whether the view is active.
			setItemVisible(dataField.isEditable());
			setActiveView(dataField.isVisible());
			setFocusableFlag(dataField.isFlagged());

			// The error flag follows isInvalid, whether the field is visible or not.
			if (dataField.isVisible()) {
				this.visibility = dataField.isInvalid() ? VisibilityState.ERROR : VisibilityState.NORMAL;
			} else {
				this.visibility = dataField.isInvalid() ? VisibilityState.ERROR_DISABLED : VisibilityState.DISABLED;
			}
			refreshView();
		}
	}

	protected abstract void setActiveView(boolean toggleState);

	/**
	 * @return the prompt of the layout item, or null when there is no layout item
	 */
	public String getPrompt() {
		if (layoutItem != null)
			return layoutItem.getPrompt();
		return null;
	}

	/**
	 * Gets the height for the prompt view
	 * 
	 * @return height of the prompt view
	 */
	protected int getPromptHeight() {
		return layoutItem.getScaledHeight(drawer.getLabelHeight());
	}

	protected int scaleHeight(int resultHeight) {
		int promptHeight = getPromptHeight();
		// Keeps the aspect ratio of the area below the prompt. With baseRect 200x120 and prompt
		// 20, the ratio is 100/200, so resultHeight 300 gives 150 + 20 = 170. baseRect must be set
		// through saveBounds first and have a nonzero width.
		return (int) ((float) (baseRect.height() - promptHeight) / (float) baseRect.width() * resultHeight)
				+ promptHeight;
	}

	public FormItem reinitWith(GroupContext context, FormDbItem dbItem, Intent templateIntent, FormLayout formLayout) {

		// The cached name, label and format must be replaced before the intent is applied and the
		// dataset refreshed, since later lookups go by name.
		name = dbItem.getName();
		displayName = dbItem.getDisplayName();
		format = dbItem.getFlags();

		applyIntentAndRefresh(templateIntent, formLayout);

		FormDataSet formDataSet = getFormDataSet();
		formDataSet.updateItemDataset(context, dbItem);
		// Icons are dropped so onFormUpdated can add them again for the new item.
		if (drawables != null)
			drawables.clear();

		onFormUpdated();
		return this;
	}

	protected int scaleWidth(int resultWidth) {
		// Inverse ratio of scaleHeight. With baseRect 200x120 and prompt 20, the ratio is 200/100,
		// so 60 gives 120. Needs baseRect to be set and a content height other than zero.
		return (int) ((float) baseRect.width() / (float) (baseRect.height() - getPromptHeight()) * resultWidth);
	}

	public void updateEditState() {
		BaseField dataSet = getDataSet();
		if (dataSet != null) {
			dataSet.setEditable(canEdit());
		} else {
			setItemVisible(canEdit());
		}
	}

	/**
	 * Do any additional reset in the implementing class of this method.
	 */
	public void onFormUpdated() {
	}

	public void setLayoutSelection(Rect selection) {
		if (selection != null) {
			Rect viewSpace = getScreenRect();
			// The item counts as selected only when the selection rect fully encloses it. The
			// highlight is redrawn only when the selected state flips.
			if (selection.contains(viewSpace.left, viewSpace.top, viewSpace.right, viewSpace.bottom)) {
				if (this.selection == null) {
					this.selection = new Rect(viewSpace);
					invalidate();
				}
			} else if (this.selection != null) {
				this.selection = null;
				invalidate();
			}
		} else {
			// Clearing with null does not invalidate, so any visible highlight stays until the
			// next redraw.
			this.selection = null;
		}
	}

	/**
	 * Updates the bounds of the layout from the view and clears the selection.
	 */
	public void clearSelection(FormLayout formLayout) {
		if (selection != null) {
			// Copies the dragged view position into the layout item before the selection is
			// dropped.
			refreshBounds(formLayout);
			selection = null;
			invalidate();
		}
	}

	public abstract void getFieldNames();

	/**
	 * 
	 * @param pdfDataSet
	 * @param dialogActions
	 * @param style
	 */
	public abstract void renderItem(PdfWriter pdfDataSet, DialogActions dialogActions, PdfStyle style);

	public void drawOutline(PdfWriter pw, Rect rect, PdfStyle style) {
		if (LayoutItem.ItemFlag.SHOW_OUTLINE.isSetInStyle(style)) {
			pw.drawRectBorder(rect);
		}
	}

	/**
	 * @return the plain name of the field from the form as created
	 */
	public String getName() {
		return this.name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * The form name plus the item name.
	 */
	public String getFullName() {
		return form.getTitle() + "." + name;
	}

	public abstract int getType();

	public abstract boolean findActiveField();

	public abstract boolean getRowCount();

	public abstract boolean getItemCount();

	protected BaseField getDataSet() {
		return formDataSet.getItem(name);
	}

	protected ConnectionLink getAutocompleteConnection() {
		BaseField field = formDataSet.getItem(name);
		if (field != null)
			return field.findActiveRule();
		return null;
	}

	protected long getCurRecId() {
		return formDataSet.getRecId();
	}

	/**
	 * 
	 * @return Any subclass extra fields
	 */
	public abstract DbFormat getData();

	public abstract void createLayout(GroupContext context, ViewGroup rootView, FormRunControlView pager, int tabOrder,
			ArrayList<String> listBoxOptions);

	protected FormDataSet getFormDataSet() {
		return formDataSet;
	}

	public boolean isLayoutComplete() {
		return layoutItem.isPageBreak();
	}

	public boolean isResizable() {
		return layoutItem.isAutoExpand();
	}

	public boolean isLocked() {
		return false;
	}

	/**
	 * Single-line items keep their height, so only the width handle is offered for them.
	 */
	public boolean canStretchTop() {
		return !layoutItem.isSingleLine();
	}

	public boolean canStretchBottom() {
		return !layoutItem.isSingleLine();
	}

	public boolean canStretchRight() {
		return true;
	}

	/**
	 * The corner handle resizes keeping the aspect ratio, which pictures and signatures need.
	 */
	public boolean canStretchTopRight() {
		return isSpecialType(true);
	}

	public LayoutItem getLayoutItem() {
		return layoutItem;
	}

	public Rect getScreenRect() {
		return screenRect;
	}

	public Rect getViewRect() {
		return viewRect;
	}

	/**
	 * @return the bottom part of the screen rect with the height of the view rect
	 */
	public Rect getAdjustedViewRect() {
		// Example: screen rect top 0, bottom 100, and view rect height 60 give a rect from 40 to
		// 100.
		return new Rect(screenRect.left, screenRect.bottom - viewRect.height(), screenRect.right, screenRect.bottom);
	}

	public int getBackgroundColor() {
		return layoutItem.getBackgroundColor();
	}

	public abstract int getItemMinHeight();

	abstract public int getItemMinWidth();

	public int getItemMinAspectWidth() {
		return getItemMinWidth();
	}

	abstract public int getItemMaxHeight();

	public boolean isInsertedFirst() {
		return false;
	}

	public List<CommandGroup> getLostFocusCmds() {
		return dbItem.getLostFocusActions(formContext);
	}

	/**
	 * 
	 * @param pagerView
	 */
	public View.OnFocusChangeListener createFocusListener(final FormRunControlView pagerView) {
		final List<CommandGroup> gotFocusCmds = dbItem.getGotFocusActions(formContext);
		final List<CommandGroup> lostFocusCmds = dbItem.getLostFocusActions(formContext);
		// Without any focus commands no listener is created, so the caller receives null.
		if (lostFocusCmds == null && gotFocusCmds == null)
			return null;

		return new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (gotFocusCmds != null) {
						((CommandExecuter.CommandRunner) formContext.getActivity()).runCommands(formDataSet,
								gotFocusCmds, CommandExecuter.NO_OP_RESULT, -1, false, false, null);
					}
				} else if (lostFocusCmds != null) {
					// When the pager takes the focused item, the lost-focus commands are not run.
					if (!pagerView.isItemFocused(FormItem.this)) {
						((CommandExecuter.CommandRunner) formContext.getActivity()).runCommands(formDataSet,
								lostFocusCmds, CommandExecuter.NO_OP_RESULT, -1, false, false, null);
					}
				}
			}
		};
	}

	protected abstract View.OnClickListener createHelpListener(String item, View prompt);

	protected AsyncSearch.Validator getOnItemSelectedListener() {
		return new AsyncSearch.Validator() {
			@Override
			public boolean validate(int position, Object item, BaseField.UpdateMode updateMode) {
				SpannedString text = ((ListBoxObjectItem) item).getSubLabel();
				FormItem.this.applySelectedValue(text.toString(), updateMode);
				// Always returns false after applying the selected text.
				return false;
			}
		};
	}

	protected List<ListBoxObjectItem<Integer>> getDataValues() {
		return dbItem.getListItems(true);
	}

	/**
	 * @param focusChangeListener
	 */
	public void setFocusable(View.OnFocusChangeListener focusChangeListener) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnFocusChangeListener(focusChangeListener);
	}

	/**
	 * Layout this view at its screen rect.
	 * 
	 * @param context
	 * 
	 */
	public void layoutOnScreen(Context context, boolean expandedSignature, boolean magnifier, int labelHeight,
			int textHeight) {
		layoutWithRect(context, getScreenRect(), expandedSignature, magnifier, labelHeight, textHeight);
	}

	/**
	 * Layout this view at the bounds of the layout item for the given row.
	 * 
	 * @param context
	 * @param expandedSignature
	 * @param magnifier
	 * @param rowIndex
	 * @param labelHeight
	 * @param textHeight
	 */
	public void layoutForRow(Context context, boolean expandedSignature, boolean magnifier, int rowIndex,
			int labelHeight, int textHeight) {
		layoutWithRect(context, layoutItem.getBoundsAtPage(rowIndex), expandedSignature, magnifier, labelHeight,
				textHeight);
	}

	/**
	 * 
	 * @param xPosition
	 * @param yPosition
	 */
	public void offsetBy(int xPosition, int yPosition) {
		layout(baseRect.left + xPosition, baseRect.top + yPosition, baseRect.right + xPosition, baseRect.bottom
				+ yPosition);
	}

	protected abstract boolean supportsEditing();

	/**
	 * @return
	 */
	public View getOverlayView() {
		return null;
	}

	/**
	 * Saves the bounds of the current view
	 */
	public void saveBounds() {
		// Copies the rect, so later changes to screenRect do not move the saved base used by the
		// scale and offset methods.
		this.baseRect = new Rect(getScreenRect());
	}

	/**
	 * Match the layout to the view
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		updateBounds(left, top, right, bottom);
	}

	public abstract int measureWidth(int width);

	public abstract int measureHeight(int width, int height);

	@Override
	protected void onMeasure(int width, int height) {
		int measuredWidth = measureWidth(width);
		// measureHeight gets the raw measure specs, not the measured width.
		setMeasuredDimension(measuredWidth, measureHeight(width, height));
	}

	abstract public void loadFromJson(PdfWriter writer, JSONObject object);

	public void onPrepare() {
	}

	public FormDbItem getFormDbItem() {
		return dbItem;
	}

	/**
	 * 
	 * @param direction
	 */
	public void setColumnOrder(int direction) {
	}

	public int getColumnOrder() {
		return 0;
	}

	public int clampWidth(int detaX, int minX, int maxX) {
		int result = detaX;
		final int right = this.baseRect.right;
		// Each edge is clamped only when it starts inside the limit. With right 90, maxX 100 and
		// delta 20, the result is 10.
		if (right <= maxX && right + detaX > maxX) {
			// clamp to the right
			result = maxX - right;
		}

		final int left = baseRect.left;
		// Checks the already right-clamped delta, so the left limit wins when both apply.
		if (left >= minX && left + result < minX) {
			// clamp to the left
			result = minX - left;
		}
		return result;
	}

	protected void drawPromptText(Canvas canvas) {
		String prompt = getPrompt();
		if (!TextUtils.isEmpty(prompt)) {
			Paint paint = drawer.getEntryLabelPaint(getColor());
			canvas.drawText(prompt, 0, FormRenderer.getBaseline(paint, 0), paint);
		}
	}

	/**
	 * Updates the bounds for the parent control.
	 * 
	 * @param detaX
	 */
	public void setAspectWidthDeltaBottom(int detaX) {
		int newHeight = scaleWidth(baseRect.height() + detaX);
		// Width is derived from the new height through scaleWidth, and baseRect must hold the
		// bounds saved before the drag.
		layout(baseRect.left, baseRect.top, baseRect.left + newHeight, baseRect.bottom + detaX);
	}

	/**
	 * Updates the bounds for the parent control.
	 * 
	 * @param detaY
	 */
	public void setAspectWidthDeltaTop(int detaY) {
		int newHeight = scaleWidth(baseRect.height() - detaY);
		layout(baseRect.left, baseRect.top + detaY, baseRect.left + newHeight, baseRect.bottom);
	}

	public void setAspectHeightDeltaRight(int detaX) {
		int newHeight = scaleHeight(baseRect.width() + detaX);
		// The bottom edge stays fixed, and the top moves up by the height scaled from the new
		// width.
		layout(baseRect.left, baseRect.bottom - newHeight, baseRect.right + detaX, baseRect.bottom);
	}

	/**
	 * text field auto complete setting
	 * 
	 * @param shouldAutocomplete
	 */
	protected void setAutoComplete(boolean shouldAutocomplete) {
		format = FormItemsDao.withAutocomplete(shouldAutocomplete, format);
	}

	public boolean isAbove() {
		return false;
	}

	public boolean isSpecialType(boolean includeSignature) {
		// && binds tighter than ||, so a PictureField always counts as media, and a SignatureField
		// counts only when includeSignature is true.
		return includeSignature && this instanceof SignatureField || this instanceof PictureField;
	}

	/**
	 * 
	 * @param isChecked
	 */
	protected boolean setBooleanValue(boolean isChecked) {
		return UpdateDispatcher.getInstance().saveBooleanAndPost(formContext, getDataValue(), isChecked,
				BaseField.UpdateMode.NO_UPDATE_UI);
	}

	/**
	 * Trigger a field update based on date and time.
	 * 
	 * @param year
	 * @param monthOfYear
	 * @param dayOfMonth
	 */
	protected void setThreeIntValue(int year, int monthOfYear, int dayOfMonth) {
		UpdateDispatcher.getInstance().saveIntsAndPost(formContext, getDataValue(), year, monthOfYear, dayOfMonth,
				BaseField.UpdateMode.NO_UPDATE_UI);
	}

	protected void setIntPairValue(int hour, int minute) {
		UpdateDispatcher.getInstance().saveIntPairAndPost(formContext, getDataValue(), hour, minute,
				BaseField.UpdateMode.NO_UPDATE_UI);
	}

	/**
	 * 
	 * @return the field the bytes were saved to
	 */
	protected BaseField saveBlob(byte[] bytes, String encryption, boolean adLibPaged) {
		BaseField field = formDataSet.getItem(name);
		// Assumes the field exists; unlike getDataValue there is no null check here.
		UpdateDispatcher.getInstance().saveBytesAndPost(formContext, field.getField(), bytes, encryption, adLibPaged,
				BaseField.UpdateMode.NO_UPDATE_UI);
		return field;
	}

	public void setLongValue(Long value) {
		UpdateDispatcher.getInstance().saveLongAndPost(formContext, getDataValue(), value,
				BaseField.UpdateMode.NO_UPDATE_UI);
	}

	protected boolean getFormData() {
		return FormItemsDao.isAlarm(format);
	}

	protected boolean isMultiline() {
		return dbItem.getFormat().isMultiLine();
	}

	public boolean isReadOnly() {
		return FormItemsDao.isReadOnly(format);
	}

	protected boolean isRequired() {
		return FormItemsDao.isRequired(format);
	}

	protected boolean isNumeric() {
		return dbItem.getFormat().isNumeric();
	}

	/**
	 * Fields with equations get the math corner mark on their entry background.
	 */
	protected boolean isFormatFlagX() {
		return dbItem.hasEquations();
	}

	/**
	 * Read-only fields draw the disabled entry background.
	 */
	protected boolean isFormatFlagC() {
		return isReadOnly();
	}

	protected boolean isFormatFlagT() {
		return FormItemsDao.isAutocomplete(format);
	}

	/**
	 * @return the color of the layout item, or the default color when there is no layout item
	 */
	public int getColor() {
		if (layoutItem != null)
			return layoutItem.getPromptColor();
		return LayoutItem.DEFAULT_PROMPT_COLOR;
	}

	/**
	 * @return the value of the data field, or null when there is no data field
	 */
	public DbFormat getDataValue() {
		BaseField field = formDataSet.getItem(name);
		// Null when the dataset has no field under this name. The save methods below receive that
		// null unchanged.
		if (field != null)
			return field.getField();
		return null;
	}

	@Override
	public String toString() {
		return getFullName() + " " + this.getClass().getSimpleName();
	}

	/**
	 * 
	 * @param packedValue
	 * @return
	 */
	public boolean applySelectedValue(String packedValue, BaseField.UpdateMode updateMode) {
		return UpdateDispatcher.getInstance().saveStringAndPost(formContext, getDataValue(), packedValue, updateMode);
	}

	public boolean isLayoutHidden() {
		if (layoutItem != null)
			return layoutItem.isPromptSuppressed();
		else
			return true;
	}

	/**
	 * Create a prompt label if needed
	 * 
	 * @return the height of the prompt label
	 */
	protected int addPromptView(Activity activity, ViewGroup rootView, int labelHeight, int textHeight) {
		int promptHeight = 0;

		// With no layout item isLayoutHidden is true, so no prompt is created and 0 is returned.
		if (!this.isLayoutHidden()) {
			this.promptView = new TextView(activity);
			this.promptView.setText(this.getPrompt());
			this.promptView.setTextAppearance(activity, StyleIds.TextAppearance_EntryLabel);
			this.promptView.setTextColor(this.getColor());

			promptView.measure(View.MeasureSpec.makeMeasureSpec(labelHeight, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(textHeight, View.MeasureSpec.EXACTLY));

			Rect bounds = getScreenRect();
			promptView.layout(bounds.left, bounds.top, bounds.left + promptView.getMeasuredWidth(), bounds.top
					+ promptView.getMeasuredHeight());

			rootView.addView(promptView);
			// The returned height is what the caller uses to offset the field below the prompt.
			promptHeight = promptView.getMeasuredHeight();
		}
		return promptHeight;
	}

	/**
	 * Adds a help button when the data field has a help drawable.
	 */
	protected Rect addHelpButtonFor(View prompt, ViewGroup rootView, Rect bounds, int height, String item,
			boolean showOutOfBounds) {
		BaseField dataSet = getDataSet();
		if (dataSet != null) {
			int drawableId = dataSet.getIndex();
			if (drawableId != -1) {
				return addHelpButton(rootView, null, bounds, height, drawableId, showOutOfBounds,
						createHelpListener(item, prompt));
			}
		}
		return bounds;
	}

	protected Rect addHelpButton(ViewGroup rootView, Rect viewArea, Rect bounds, int height, int drawableId,
			boolean showOutOfBounds, View.OnClickListener listener) {

		if (drawableId != -1) {
			ImageButton promptButton = (ImageButton) LayoutInflater.from(rootView.getContext()).inflate(
					ViewIds2.image_button, null);
			promptButton.setImageResource(drawableId);

			promptButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int promptButtonHeight = promptButton.getMeasuredHeight();

			promptButton.setOnClickListener(listener);

			// With showOutOfBounds the button starts at the right edge and hangs outside.
			// Otherwise it sits inside and the bounds are trimmed to its left.
			int leftPosition = bounds.right;
			if (!showOutOfBounds)
				leftPosition -= promptButton.getMeasuredWidth();
			// Centres the button in the last height pixels above bounds.bottom. With height 40 and
			// button 24, the offset is 8 and the top is bottom - 32. A button taller than height
			// is clamped to sit on the bottom edge.
			int layoutPosY = Math.max(0, (height - promptButtonHeight) / 2);
			int topPosition = bounds.bottom - promptButtonHeight - layoutPosY;

			promptButton.layout(leftPosition, topPosition, leftPosition + promptButton.getMeasuredWidth(), topPosition
					+ promptButton.getMeasuredHeight());

			if (viewArea != null)
				viewArea.set(leftPosition, topPosition, leftPosition + promptButton.getMeasuredWidth(), topPosition
						+ promptButton.getMeasuredHeight());

			// Kept so setItemVisible can show or hide the button together with the item.
			if (extraViews == null)
				extraViews = new ArrayList<View>();
			extraViews.add(promptButton);

			rootView.addView(promptButton);
			if (!showOutOfBounds)
				bounds = new Rect(bounds.left, bounds.top, leftPosition, bounds.bottom);
		}
		return bounds;
	}

	public boolean isPlainItem() {
		return !(this instanceof ButtonControl);
	}

	public void applySelectionLayout() {
		if (selection != null) {
			this.layout(selection.left, selection.top, selection.right, selection.bottom);
			this.selection = null;
			invalidate();
		}
	}

	/**
	 * @param formContext
	 * @param enabled
	 */
	public void updateActivation(GroupContext formContext, boolean enabled) {
		BaseField dataSet = getDataSet();
		if(dataSet != null) {
			dataSet.setSkipped(enabled);
			dataSet.setVisibleState(formContext, enabled, true);
		}
		setActiveView(enabled);
		// Keeps any error flag while switching between the enabled and disabled variants.
		visibility = visibility.withEnabled(enabled);
		refreshView();
	}

	public void setBackgroundDrawable(View view) {
		if (view != null && layoutItem != null) {
			LayoutItem.setItemBackground(view, visibility);
		}
	}

	public void setHasNoLayout(boolean hasNoLayout) {
		state = hasNoLayout ? OperationalState.HAS_NO_LAYOUT : OperationalState.ACTIVE;
	}

	public void detachLayout() {
		// Clearing the layout item and setting HAS_NO_LAYOUT together keeps hasNoLayout consistent
		// with layoutItem being null.
		layoutItem = null;
		state = OperationalState.HAS_NO_LAYOUT;
	}

	public void initWithLayout(Context context, LayoutItem layoutItem, FormRenderer drawer) {
		bindLayoutItem(layoutItem, drawer);
		layoutOnScreen(context, false, false, drawer.getLabelHeight(), drawer.getEditHeight());
	}

	public void setName(String name) {
		this.name = name;
	}
}
