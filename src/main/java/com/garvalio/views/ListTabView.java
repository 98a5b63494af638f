package com.garvalio.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.common.FontScale;
import com.garvalio.common.FormField;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SpanMeasure;
import com.garvalio.common.ViewAnimator;
import com.garvalio.common.WhereClause;
import com.garvalio.dialogs2.ChangeNameDlg;
import com.garvalio.form.items.FieldSpec;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.report.ReportColumn;

import java.util.List;

/**
 * Abstract tab for one report column in a horizontally scrolling row. The tab spans width plus
 * TABSPACE on each side, and its on-screen x is offset + scrollBase - scroll.
 */
public abstract class ListTabView {
    public static final int TABPADDING = 10;
    public static final int TABSPACE = 10;
    
    public interface WidthListener {
        void onWidthChanged(int newWidth);
    }

    
    public interface ColumnMeasurer {
        void releaseAll();
        int computeWidth(ReportColumn.Placement placement);
    }


    /**
     * Each state pairs a background drawable and a font color state list with a plain RGB text
     * color that getTextColor exposes. FILTER repeats DATAERROR's values, and SORTED repeats
     * KEYMATCH's.
     */
    public enum TabState {
        NORMAL(DrawableIds.listtab_std_states, ColorIds.listtab_stdfontcolor_states, Color.rgb(54, 231, 100)),
        LISTITEM(DrawableIds.listtab_green_states, ColorIds.listtab_fontcolor_states, Color.rgb(54, 231, 100)),
        KEYMATCH(DrawableIds.listtab_blue_states, ColorIds.listtab_fontcolor_states, Color.rgb(138, 196, 240)),
        NOMATCH(DrawableIds.listtab_red_states, ColorIds.listtab_fontcolor_states, Color.rgb(244, 85, 71)),
        DATAERROR(DrawableIds.listtab_orange_states, ColorIds.listtab_fontcolor_states, Color.rgb(254, 172, 68)),
        FILTER(DrawableIds.listtab_orange_states, ColorIds.listtab_fontcolor_states, Color.rgb(254, 172, 68)),
        SORTED(DrawableIds.listtab_blue_states, ColorIds.listtab_fontcolor_states, Color.rgb(138, 196, 240)),
        DISABLED(DrawableIds.listtab_disabled_states, ColorIds.listtab_fontcolor_states, Color.rgb(194, 194, 194));

        final int backgroundRes, fontColorRes;
        final int textColor;

        TabState (int backgroundDrawable, int fontColor, int textColor ) {
            this.backgroundRes = backgroundDrawable;
            this.fontColorRes = fontColor;
            this.textColor = textColor;
        }

        public int getTextColor() {
            return textColor;
        }

        /**
         * When color is false, the DISABLED resources are used whatever this state is. A missing
         * text view only skips the font color.
         */
        void applyStyle(RelativeLayout lay, boolean color) {
            if (color) {
                lay.setBackgroundResource(backgroundRes);
                TextView txt = (TextView) lay.findViewById(ViewIds.listTabTextButton);
                if (txt != null) {
                    txt.setTextColor(lay.getResources().getColorStateList(fontColorRes));
                }
            }
            else {
                lay.setBackgroundResource(DISABLED.backgroundRes);
                TextView txt = (TextView) lay.findViewById(ViewIds.listTabTextButton);
                if (txt != null) {
                    txt.setTextColor(lay.getResources().getColorStateList(DISABLED.fontColorRes));
                }
            }
        }
    }

    public enum MoveState {
        AT_X,
        MOVING_TO_X,
        MOVING_WRONG,
        AT_WRONG
    }


    public enum SortUnit {
        NONE,
        COLUMN,
        MINUTE,
        HOUR,
        DAY,
        WEEK,
        MONTH,
        YEAR
    }



    private TabState state = TabState.NORMAL;
    protected int topMargin = 3;
    private boolean highlighted = false;
    private boolean pinned = false;
    private boolean enabled = true;

    public View underlay;
    private boolean dirty;

    /**
     * The constructor calls abstract setKey through bindModel before the subclass fields are
     * initialized, so subclass setKey must not rely on its own field initializers.
     */
    public ListTabView(
        Context ctx, ReportColumn model, FormRenderer renderer
    ) {
        topMargin = ctx.getResources().getDimensionPixelSize(DimenIds.rowViewBtnTopMargin);
        bindModel(model);
    }


    /**
     * Read-only columns get an image tab and all others a text tab.
     */
    public static ListTabView create(Context ctx, ReportColumn model, FormRenderer renderer) {
        if (model.isReadOnly()) {
            return new ImageListTabView(ctx, model, renderer);
        }
        else {
            return new TextListTabView(ctx, model, renderer);
        }
    }


    /**
     * Returns the first field whose key equals name, or null. Field keys must be non-null.
     */
    private FormField findByName(List<FormField> fields, String name) {
        for (FormField field : fields) {
            if (field.getKey().equals(name)) {
                return field;
            }
        }
        return null;
    }


    /**
     * Returns the first field whose label equals name, or null.
     */
    private FormField findByLabel(List<FormField> fields, String name) {
        for (FormField field : fields) {
            if (field.getLabel().equals(name)) {
                return field;
            }
        }
        return null;
    }


    /**
     * setKey clears measured, so the measure below recomputes instead of returning the cached
     * width.
     */
    private void renameColumn(Context context, String newName) {
        model.setDisplayName(newName);
        setKey(newName);
        measureWith(FormRenderer.getInstance().createTextBubble(context, 0), true);
    }


    protected int width;
    protected RelativeLayout layout;

    protected ReportColumn model;
    protected int left;
    private int offset;
    protected int padding;

    private int scrollBase;

    private int order;
    protected boolean measured;

    private int savedOffset;

    protected abstract void setKey(String key);

    protected int lastVersion;
    private ViewAnimator.Animation animation;
    private boolean moving;
    private int targetOffset;


    public EntryFormat getColumnInfo() {
        return model.getFormat();
    }


    public void setSortKey(int size) {
        model.setFixedOrder(size);
    }


    /**
     * For example, width 80 gives 80 + 10 * 2 = 100.
     */
    public int getTotalWidth() {
        return width + TABSPACE * 2;
    }


    /**
     * The second value is a character count, for example 120 px with an average char width of 8
     * gives 15. measured is cleared so measureWith cannot return the old width.
     */
    public int measureWidth(SpanMeasure spanMeasure) {
        width = spanMeasure.getSpecSize();
        model.setFixedWidth(width, width / FormRenderer.getInstance().getAverageCharWidth());
        measured = false;
        measureWith(spanMeasure, true);
        return width;
    }


    public int getStartX() {
        return getOffsetX(0);
    }


    public void enableSortMode() {
        model.setHidden(true);
    }


    public int measureIfNeeded(SpanMeasure spanMeasure, boolean bind) {
        if (!measured) {
            return measureWith(spanMeasure, bind);
        }
        return width;
    }

    /**
     * Does nothing while disabled. The matched field is removed from validationFields, so no later
     * tab can claim it. NOMATCH results both when the model has no ordering and when no key
     * matches.
     */
    public void matchNext(String prompt, List<FormField> validationFields) {
        if (enabled) {
            FieldSpec sortManager = model.getOrdering();
            FormField match = null;
            if (sortManager != null) {
                match = findByName(validationFields, getKey());
            }
            if (match == null) {
                setState(TabState.NOMATCH);
            }
            else {
                validationFields.remove(match);
                sortManager.update(getKey(), match.getKey(), true);
                sortManager.setFormat(match.getDefinition());
                // A match on the prompt field gets its own color.
                if (match.getKey().equals(prompt)) {
                    setState(TabState.KEYMATCH);
                }
                else {
                    setState(TabState.LISTITEM);
                }
            }
        }
    }


    /**
     * Same as matchNext, but this tab's key is compared against field labels instead of keys.
     */
    public void matchByLabel(List<FormField> validationFields, String prompt) {
        if (enabled) {
            FieldSpec sortManager = model.getOrdering();
            FormField match = sortManager == null ? null : findByLabel(validationFields, getKey());
            if (match != null) {
                validationFields.remove(match);
                sortManager.update(getKey(), match.getKey(), true);
                sortManager.setFormat(match.getDefinition());
                if (match.getKey().equals(prompt)) {
                    setState(TabState.KEYMATCH);
                }
                else {
                    setState(TabState.LISTITEM);
                }
            }
            else {
                setState(TabState.NOMATCH);
            }
        }
    }


    public int getMeasuredWidth() {
        if (!measured) {
            throw new IllegalStateException("BtnRowView not measured");
        }
        return width;
    }


    /**
     * A filter overrides any requested state, and NORMAL becomes SORTED on a sorted model. The
     * state is always stored, but styling is applied only once inflated and enabled; inflateView
     * and setEnabled apply it later.
     */
    public void setState(TabState state) {
        if (model.getFilter() != null) {
            state = TabState.FILTER;
        }
        if (state == TabState.NORMAL && model.isSorted()) {
            state = TabState.SORTED;
        }
        this.state = state;
        if (enabled && layout !=null) {
            state.applyStyle(layout, enabled);
        }
    }

    public TabState getState() {
        // Reports DISABLED while disabled without overwriting the stored state, so re-enabling
        // restores it.
        return enabled ? state : TabState.DISABLED;
    }


    /**
     * Requires inflateView to have run, because layout is dereferenced. Disabling swaps only the
     * background. Enabling reapplies the stored state in full.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            layout.setBackgroundResource(DrawableIds.listtab_disabled_states);
        }
        else {
            state.applyStyle(layout, enabled);
        }
    }


    public void setHighlighted(boolean remapped) {
        this.highlighted = remapped;
    }


    public String getColumnName() {
        return model.getFieldName();
    }


    public abstract int drawCell(PdfWriter writer, FontScale fontScale, int y, Rect bounds, int padding);


    public int expandWidth(int padding, int ideal) {
        return Math.max(width + padding, ideal);
    }


    public void updateColumn(String name, String label, boolean visible, SpanMeasure spanMeasure, FontScale fontScale) {
        setKey(name);
        this.style = fontScale;
        model.setRange(name, label, visible);
        measureWith(spanMeasure, true);
    }


    public int getLeftX() {
        return left;
    }


    public void setLeftX(int left) {
        this.left = left;
    }


    public abstract void updateText();


    public String getSubtitle() {
        return model.getSubtitle();
    }


    /**
     * Returns true only if the width value changed. An unchanged but unmeasured tab is still
     * measured, with an exact spec.
     */
    public boolean setWidth(SpanMeasure spanMeasure, int capWidth, boolean bind) {
        boolean change = width != capWidth;
        width = capWidth;
        if (change || !measured) {
            measured = false;
            spanMeasure.applyExactly(width);
            measureWith(spanMeasure, bind);
        }
        return change;
    }


    public ReportColumn getModel() {
        return model;
    }


    public void setPinned(boolean overshoot) {
        pinned = overshoot;
    }


    public int getRightEdge() {
        return getOffsetX(0) + width + TABSPACE * 2;
    }


    /**
     * The model's pinned flag orders the column ascending (QueryBuilder sorts a pinned column ASC).
     */
    public void setAscending(boolean ascending) {
        model.setPinned(ascending);
    }


    /**
     * For example, offset 40, scrollBase 100 and scroll 30 give x = 110.
     */
    protected int getOffsetX(int scroll) {
        return offset + scrollBase - scroll;
    }


    private int getAnchor() {
        return offset + scrollBase;
    }


    public void setSortPosition(int i) {
        model.setSortIndex(i);
    }


    protected abstract void bindViews(RelativeLayout layout);


    /**
     * Unsorting resets the state only when it was SORTED, so match and error colors survive.
     */
    public void setSorted(boolean b, int defaultIndex) {
        model.setSorted(b, defaultIndex);
        if (b == false) {
            if (state == TabState.SORTED) {
                setState(TabState.NORMAL);
            }
        }
        else {
            setState(TabState.SORTED);
        }
    }

    private FontScale style = FontScale.FS_DEFAULT;

    public int measureWith(SpanMeasure spanMeasure, boolean bind) {
        return measureCell(spanMeasure, style, bind);
    }


    public int getRightXFor(int scroll) {
        return getOffsetX(scroll) + width + TABSPACE * 2;
    }


    /**
     * While moving, the check is against the animation target, not the current offset, so a
     * running animation toward the right x is left alone.
     */
    public MoveState getMoveState(int nextX) {
        if (moving) {
            if (nextX == targetOffset) {
                return MoveState.MOVING_TO_X;
            }
            else {
                return MoveState.MOVING_WRONG;
            }
        }
        else {
            if (offset == nextX) {
                return MoveState.AT_X;
            }
            else {
                return MoveState.AT_WRONG;
            }
        }
    }


    public int getIndex() {
        return model.getSortIndex();
    }

    public abstract void layoutCell(int scroll);


    public boolean requestRefresh() {
        if (model.unhide()) {
            dirty = true;
            return true;
        }
        return false;
    }


    public Rect getBounds(int top, int bottom, int scroll) {
        int left = getOffsetX(scroll);
        return new Rect(left, top, left + width + TABSPACE * 2, bottom);
    }


    /**
     * model is assigned before setState because setState reads the model's filter and sort flag.
     * setKey takes the name from the parameter, so it can run first.
     */
    public void bindModel(ReportColumn model) {
        setKey(model.getDisplayName());
        this.model = model;
        setState(model.getDisplayMode());
    }


    public WhereClause getFilterRule() {
        return model.getFilter();
    }


    public void setFilter(WhereClause filterClause) {
        model.setFilter(filterClause);
        setState(filterClause != null ? TabState.FILTER : TabState.NORMAL );
    }


    public int getOffsetXFor(int scroll) {
        return getOffsetX(scroll);
    }


    /**
     * Only grows the width, and never when the model has a fixed pixel width.
     */
    public void growWidth(int desiredWidth) {
        if (desiredWidth > width && !isResizable()) {
            this.width = desiredWidth;
        }
    }


    public boolean isHidden() {
        return model.hasAnyFlags();
    }


    public void setCompactMode(boolean compact) {
        model.setEditable(compact);
    }


    /**
     * Returns where the next tab starts, for example offset 0 and width 80 give 100.
     */
    public int setOffset(int offset) {
        this.offset = offset;
        return offset + width + TABSPACE * 2;
    }

    public void setBaseOffset(int scroll) {
        scrollBase = scroll;
    }

    /**
     * A view inflated without a parent has no layout params, so WRAP_CONTENT is supplied. The tag
     * carries the column id for the shared click listener. padding must be read before bindViews
     * and any measure that uses it.
     */
    public void inflateView(LayoutInflater inflater, View.OnClickListener clicker) {
        this.layout = createView(inflater);
        if (this.layout.getLayoutParams() == null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.layout.setLayoutParams(lp);
        }
        this.layout.setFocusable(true);
        this.layout.setTag(getColumnId());
        this.layout.setOnClickListener(clicker);
        getState().applyStyle(layout, true);
        padding = this.layout.getPaddingLeft() + this.layout.getPaddingRight();
        bindViews(layout);
    }


    protected abstract RelativeLayout createView(LayoutInflater inflater);


    public boolean isBefore(ListTabView rowView) {
        return getCenter() < rowView.getCenter();
    }


    public void setOrderValue(int ngo) {
        this.order = ngo;
    }


    /**
     * rooted compares against the other tab's right edge; otherwise it compares against its left
     * edge. Both use target positions while animating.
     */
    public boolean collidesWith(ListTabView button, boolean rooted) {
        if (rooted) {
            return getCenter() < button.getCurrentRight();
        }
        else {
            return getCenter() < button.getCurrentOffset();
        }
    }

    public abstract int measureCell(SpanMeasure spanMeasure, FontScale fontScale, boolean bind);


    /**
     * Uses the target offset while moving, so ordering decisions use where the tab will land.
     */
    public int getCenter() {
        return getCurrentOffset() + getTotalWidth() / 2;
    }


    public void cancelAnimation(ViewAnimator viewPager) {
        if (animation != null) {
            viewPager.removeAnimation(animation);
            animation = null;
        }
    }


    public boolean isEditable() {
        return model.isReadOnly();
    }

    public String getLabel() {
        return model.getTableName();
    }


    /**
     * Does nothing when already at nextX. targetOffset and moving are set before the animation
     * starts so that getMoveState and getCurrentOffset see the destination at once. The end
     * callback clears both before onDone runs.
     */
    public void animateTo(ViewAnimator animator, final int nextX, final HorzScrollListView pager, final Runnable onDone) {
        final int current = offset;
        final int delta = nextX - current;

        if (delta == 0) {
            return;
        }
        targetOffset = current + delta;
        moving = true;
        animation = animator.addIndexAnimationWithEnd(current, delta, 300, new ViewAnimator.IntCallback() {
            @Override
            public void onInt(int value) {
                setOffset(value);
                layoutCell(pager.computeWidth(model.getColumnPlacement()));
                pager.invalidateAndRefresh();
            }
        }, new Runnable() {
            @Override
            public void run() {
                moving = false;
                animation = null;
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }


    // Shifts the tab to its pending position and animates it back to where it was; returns 1 if an animation started.
    public int startMoveAnimation(final HorzScrollListView listView, final RowSection clipInfo, final Runnable onDone) {
        // delta is the current screen x minus the pending x. For example, x 200 and pending 150
        // give delta 50, so offset drops by 50 and the tab starts drawn at 150 and slides back 50
        // px.
        int delta = getOffsetX(clipInfo.getScrollOffset()) - pendingOffset;
        if (delta != 0) {
            targetOffset = offset;
            offset = targetOffset - delta;
            ViewAnimator movingAnimation = listView.getMovingAnimation();
            moving = true;
            animation = movingAnimation.addIndexAnimationWithEnd(offset, delta, 300, new ViewAnimator.IntCallback() {
                @Override
                public void onInt(int value) {
                    setOffset(value);
                    layoutCell(clipInfo.getScrollOffset());
                    listView.invalidateAndRefresh();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    moving = false;
                    animation = null;
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            });
            return 1;
        }
        return 0;
    }


    public boolean isResizable() {
        return model.hasFixedPxWidth();
    }


    public boolean isLocked() {
        return model.isVisible();
    }


    public boolean isHighlighted() {
        return highlighted;
    }


    public boolean isUnsaved() {
        return model == null ? false : model.isWrapped();
    }


    public boolean isPinned() {
        return pinned;
    }


    public boolean isAscending() {
        return model.isPinned();
    }


    public boolean isOpen() {
        return model.isBlank();
    }


    public boolean isSorted() {
        return model.isSorted();
    }


    /**
     * Drops the model's fixed sizes and zeroes the width, so the next measure starts from nothing.
     */
    public void reset() {
        model.setFixedWidth(-1, -1);
        width = 0;
        measured = false;
    }


    public boolean isDirty() {
        return dirty;
    }

    /**
     * A tab is placed once it has been measured and laid out in the header; a column hidden since
     * the report loaded never was.
     */
    public boolean isPositioned() {
        return measured;
    }

    /**
     * The header row the tab's view was added to, or null while the tab is not shown.
     */
    public BtnRowView getOwner() {
        return (BtnRowView) layout.getParent();
    }

    public void clearDirty() {
        dirty = false;
    }

    public int getOrder() {
        return order;
    }

    public abstract String getKey();


    /**
     * The listener gets the width from before the rename, so it can compare it with the
     * re-measured width.
     */
    public void showRenameDialog(final Context ctx, final WidthListener listener) {
        ChangeNameDlg dlg = new ChangeNameDlg(ctx, new ChangeNameDlg.OnNameChangedListener() {
            @Override
            public void onResult(boolean cancelled, CharSequence result) {
                if (cancelled && !TextUtils.isEmpty(result)) {

                    int oldWidth = width;
                    renameColumn(ctx, result.toString().trim());
                    listener.onWidthChanged(oldWidth);
                }
            }
        });
        dlg.setTitle(ResourceIds.renameColumnTitle);
        dlg.setMessage(ResourceIds.renameColumnMessage);
        dlg.setValueInfo(ResourceIds.renameColumnPrompt, ResourceIds.renameColumnHelp, getKey(), ResourceIds.renameColumnHint);
        dlg.show();
    }


    public boolean isDraggable() {
        return model.isSingleLine();
    }


    /**
     * Forces the next measureIfNeeded or measureCell to recompute.
     */
    public void invalidate() {
        width = 0;
        measured = false;
    }


    public boolean matchesUnit(SortUnit currentUnit) {
        return model.isSortDirection(currentUnit);
    }


    /**
     * Stores the anchor including scrollBase, so a drag stays correct if scrollBase changes before
     * moveBy.
     */
    public void saveStartOffset() {
        savedOffset = getAnchor();
    }


    public ReportColumn.Placement getDisplayMode() {
        return model.getPlacement();
    }


    public void setDisplayMode(ReportColumn.Placement placement) {
        model.setPlacement(placement);
    }


    public RelativeLayout getLayout() {
        return layout;
    }


    /**
     * A fixed pixel width is imposed exactly. Otherwise the tab may take up to totalWidth.
     */
    public int makeMeasureSpecFor(int totalWidth) {
        if (model.hasFixedPxWidth()) {
            return View.MeasureSpec.makeMeasureSpec(model.getFixedPxWidth(), View.MeasureSpec.EXACTLY);
        }
        else {
            return View.MeasureSpec.makeMeasureSpec(totalWidth, View.MeasureSpec.AT_MOST);
        }
    }


    public void setPendingOffset(int scroll) {
        pendingOffset = getOffsetX(scroll);
    }


    public boolean isSelected() {
        return model.isEnabled();
    }

    private int pendingOffset;


    public String getColumnId() {
        return model.getColumnId();
    }


    public void setCollapsed(boolean collapsed) {
        model.setEnabled(collapsed);
    }


    @Override
    public String toString() {
        return getColumnName() + " " + getOffsetX(0) + " " + width;
    }


    public int getSortIndex() {
        return model.getFloatingOrder();
    }


    int getCurrentOffset() {
        if (moving) {
            return targetOffset;
        }
        else {
            return offset;
        }
    }


    int getCurrentRight() {
        return getCurrentOffset() + width + TABSPACE * 2;
    }


    public void setUnit(SortUnit currentUnit) {
        model.setSortDirection(currentUnit);
    }


    /**
     * The value lands in the floating order for FLOATING placement and in the fixed order
     * otherwise.
     */
    public void setSize(int i) {
        if (getDisplayMode() == ReportColumn.Placement.FLOATING) {
            model.setFloatingOrder(i);
        }
        else {
            setSortKey(i);
        }
    }


    /**
     * Drags relative to the anchor saved by saveStartOffset, for example saved 120 and diff 30
     * give 150.
     */
    public void moveBy(int diff, int scroll) {
        moveTo(savedOffset + diff, scroll);
    }


    /**
     * Converts the absolute x back to an offset, for example destX 150 and scrollBase 100 give
     * offset 50.
     */
    private void moveTo(int destX, int scroll) {
        offset = destX - scrollBase;
        layoutCell(scroll);
    }


    public int getMaxWidth() {
        return model.getFixedOrder();
    }


    public FieldSpec getSortManager() {
        return model.getOrdering();
    }


    /**
     * Sends this tab toward currentRight and returns where the next tab should start. A wrong
     * running animation is cancelled first so that two animations never drive the offset at once.
     */
    public int onScrollStep(
        int currentRight, HorzScrollListView listView, ViewAnimator animator
    ) {
        MoveState moveState = getMoveState(currentRight);
        switch (moveState) {
            case AT_X:
                break;
            case MOVING_TO_X:
                break;
            case MOVING_WRONG:
                cancelAnimation(animator);
                animateTo(animator, currentRight, listView, null);
                break;
            case AT_WRONG:
                animateTo(animator, currentRight, listView, null);
                break;
        }
        return currentRight + getTotalWidth();
    }
}
