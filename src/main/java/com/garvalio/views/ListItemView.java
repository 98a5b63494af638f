/*
 * Lays out one list row by hand from a child layout that it inflates into itself. The row has a
 * leading icon, up to two trailing action buttons, a title block of title, checkbox and subtitle
 * stacked top to bottom, and a text button spanning the text area. bindRow copies a ListRow's
 * content, visibility and listeners onto whichever children exist, and stores the depth as indent
 * plus the icon styles that onLayout reads for anchoring. onMeasure sizes the icon and actions
 * first and gives the text children the width left over. onLayout places the children and records
 * divider x positions, which dispatchDraw paints over them, so bindRow must run before layout
 * whenever an icon is visible.
 */
package com.garvalio.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.ViewIds;
import com.garvalio.common.ListItem;

/**
 * Child fields are null when the inflated layout has no view with that id; bindRow null-checks all
 * but the title, and measuring and layout check visibility first.
 */
public class ListItemView extends ViewGroup {

    private Paint dividerPaint;
    /**
     * X positions of the dividers left of action and action2, or -1 when that divider is not
     * drawn.
     */
    private int dividerX = -1, dividerX2 = -1;
    /**
     * Used both as the view padding on all four sides and as the gap between neighbouring
     * children.
     */
    private int padding;
    /**
     * Extra left inset from the row's depth, added after the left padding in both measuring and
     * layout.
     */
    private int indent;
    private TextView title, subTitle;
    private CheckBox checkBox;
    private ImageButton icon;
    private ImageButton action;
    private ImageButton action2;
    private Button textButton;
    /**
     * Distance kept between each divider's ends and the top and bottom edges.
     */
    private int dividerGap;
    /**
     * Styles last bound by bindRow; onLayout reads their anchor to choose between centering and
     * top alignment.
     */
    private ListItem actionStyle, action2Style, iconStyle;
    /**
     * Holds bindClick's result when the icon was bound in the branch that records it; when true
     * and the icon is visible, onLayout starts the text button at the icon's right edge instead of
     * 0.
     */
    private boolean iconPlaced;

    public ListItemView(Context context, int layout) {
        super(context);
        // Inflating with this view as parent makes the layout's views direct children, which
        // onMeasure and onLayout position themselves.
        LayoutInflater.from(context).inflate(layout, this);

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(Color.LTGRAY);
        Resources resources = context.getResources();

        // Kept as a float stroke width; onLayout subtracts it when centering a divider in the
        // padding gap.
        dividerPaint.setStrokeWidth(resources.getDimension(DimenIds.rowLayoutLineWidth));
        dividerGap = resources.getDimensionPixelSize(DimenIds.rowLayoutLineGap);
        padding = resources.getDimensionPixelSize(DimenIds.rowLayoutPadding);
        setPadding(padding, padding, padding, padding);

        title = findViewById(ViewIds.title);
        subTitle = findViewById(ViewIds.subTitle);
        checkBox = findViewById(ViewIds.checkBox);
        icon = findViewById(ViewIds.icon);
        action = findViewById(ViewIds.action);
        action2 = findViewById(ViewIds.action2);
        textButton = findViewById(ViewIds.textButton);
    }

    /**
     * Tags the box with the row, shows the row's checked state and installs the listener produced
     * by row.setCheckedListener, falling back to the default when the style has none.
     */
    private void bindCheckBox(CheckBox box, ListRow row, CompoundButton.OnCheckedChangeListener select, CompoundButton.OnCheckedChangeListener defaultSelect) {
        box.setTag(row);

        if (select == null)
            select = defaultSelect;

        // Clearing the listener before setChecked keeps the state restore from firing the listener
        // left over from a previous row bound to this view.
        box.setOnCheckedChangeListener(null);
        box.setChecked(row.isChecked());
        box.setOnCheckedChangeListener(row.setCheckedListener(select));
    }

    /**
     * Returns whether a listener ended up installed: true for a non-null click, otherwise whether
     * defaultClick is non-null; with both null the view has no listener and false is returned.
     */
    private boolean bindClick(View view, ListRow row, View.OnClickListener click, View.OnClickListener defaultClick) {
        view.setTag(row);

        if (click == null) {
            view.setOnClickListener(defaultClick);
            return defaultClick != null;
        }

        view.setOnClickListener(click);
        return true;
    }

    /**
     * INVISIBLE and GONE children are treated alike: neither is measured or laid out.
     */
    private boolean isVisibleView(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Each optional child is shown, given its image or text, enablement and listener only when the
     * row has the matching part, otherwise set GONE. Fallbacks: textClick for the text button,
     * rowClick for the icon, actionClick for the first action, defaultSelectListener for the
     * checkbox; the second action has none.
     */
    public void bindRow(ListRow row, View.OnClickListener textClick, View.OnClickListener rowClick, View.OnClickListener actionClick, CompoundButton.OnCheckedChangeListener defaultSelectListener) {
        indent = row.getDepth();
        setBackgroundColor(row.resolveColor(getContext()));
        TextView lbl = findViewById(ViewIds.title);
        lbl.setText(row.getTitle());
        lbl.setBackgroundResource(row.getBackgroundRes());

        if (icon != null) {
            if (row.hasPrimaryIcon()) {
                iconStyle = row.getPrimaryIcon();
                icon.setImageResource(iconStyle.getId());

                // With a row-click fallback the icon takes its own listener or rowClick, and
                // iconPlaced records whether either was set.
                if (rowClick != null) {
                    iconPlaced = bindClick(icon, row, iconStyle.getClickListener(), rowClick);
                } else {
                    // Without a fallback, an icon with its own listener, or in a row without one,
                    // binds the icon's listener; otherwise the icon reuses the row's listener and
                    // iconPlaced keeps its earlier value.
                    if ((iconStyle.getClickListener() != null) || !row.hasClickListener())
                        iconPlaced = bindClick(icon, row, iconStyle.getClickListener(), rowClick);
                    else
                        bindClick(icon, row, row.getClickListener(), null);
                }

                icon.setVisibility(VISIBLE);
                icon.setEnabled(iconStyle.isEnabled());
            } else {
                icon.setVisibility(GONE);
            }
        }

        if (action != null) {
            if (row.hasSecondaryIcon()) {
                actionStyle = row.getSecondaryIcon();
                action.setImageResource(actionStyle.getId());
                bindClick(action, row, actionStyle.getClickListener(), actionClick);
                action.setVisibility(VISIBLE);
                action.setEnabled(actionStyle.isEnabled());
            } else {
                action.setVisibility(GONE);
            }
        }

        if (action2 != null) {
            if (row.hasTertiaryIcon()) {
                action2Style = row.getTertiaryIcon();
                action2.setImageResource(action2Style.getId());
                bindClick(action2, row, action2Style.getClickListener(), null);
                action2.setVisibility(VISIBLE);
                action2.setEnabled(action2Style.isEnabled());
            } else {
                action2.setVisibility(GONE);
            }
        }

        if (checkBox != null) {
            if (row.hasExtraIcon()) {
                ListItem style = row.getExtraIcon();
                // setText with an int resolves a string resource, so the extra style's id must
                // name a string here, unlike the image ids of the other styles.
                checkBox.setText(style.getId());
                bindCheckBox(checkBox, row, style.getCheckedListener(), defaultSelectListener);
                checkBox.setVisibility(VISIBLE);
                checkBox.setEnabled(style.isEnabled());
            } else {
                checkBox.setVisibility(GONE);
            }
        }

        if (subTitle != null) {
            if (row.hasSubtitle()) {
                subTitle.setText(row.getSubtitle());
                subTitle.setVisibility(VISIBLE);
            } else {
                subTitle.setVisibility(GONE);
            }
        }

        if (textButton != null) {
            // The row's own listener wins over textClick; either one alone is enough to show the
            // button.
            if (row.hasClickListener() || (textClick != null)) {
                textButton.setVisibility(VISIBLE);
                bindClick(textButton, row, row.getClickListener(), textClick);
                textButton.setBackgroundResource(row.getStatesRes());
            } else {
                textButton.setVisibility(GONE);
            }
        }
    }

    /**
     * Children are drawn first so the dividers land on top, each inset by dividerGap at both ends.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (dividerX != -1)
            canvas.drawLine(dividerX, dividerGap, dividerX, getHeight() - dividerGap, dividerPaint);

        if (dividerX2 != -1)
            canvas.drawLine(dividerX2, dividerGap, dividerX2, getHeight() - dividerGap, dividerPaint);
    }

    /**
     * Icon at the left after padding and indent; action then action2 stacked leftward from the
     * right padding edge; title, checkbox and subtitle stacked beside the icon; the text button
     * last, over the text area.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child and divider positions are recomputed on every layout pass.
        {
            // Reset so a divider from an earlier layout is not drawn once its action is gone.
            dividerX = -1;
            dividerX2 = -1;
            // width begins as the full row width and is narrowed to a divider position for the
            // text button below.
            int y = 0, width = (r - l);
            int destHeight = (b - t);
            int left = getPaddingLeft() + indent;
            int right = (r - getPaddingRight());
            int top = getPaddingTop();

            if (isVisibleView(icon)) {
                // CENTER centers vertically in the row, any other anchor aligns to the top
                // padding; a row 100 high with a 40 high icon gives y = 30.
                y = (iconStyle.getAnchor() == ListItem.Anchor.CENTER) ? (destHeight - icon.getMeasuredHeight()) / 2 : top;
                icon.layout(left, y, left + icon.getMeasuredWidth(), y + icon.getMeasuredHeight());
                left = icon.getRight() + padding;
            }

            /* Actions starting from the right */
            if (isVisibleView(action)) {
               y = (actionStyle.getAnchor() == ListItem.Anchor.CENTER) ? (destHeight - action.getMeasuredHeight()) / 2 : top;
                action.layout(right - action.getMeasuredWidth(), y, right, y + action.getMeasuredHeight());
                // Centers the divider in the right-padding gap left of the action: padding 16 and
                // stroke 2 give dividerX = action.left - 7.
                dividerX = action.getLeft() - (int) ((getPaddingRight() - dividerPaint.getStrokeWidth()) / 2);
                // The next trailing item ends one padding before this action.
                right = action.getLeft() - getPaddingRight();
            }

            if (isVisibleView(action2)) {
                y = (action2Style.getAnchor() == ListItem.Anchor.CENTER) ? (destHeight - action2.getMeasuredHeight()) / 2 : top;
                action2.layout(right - action2.getMeasuredWidth(), y, right, y + action2.getMeasuredHeight());
                // Same offset as the first divider, measured from action2's left edge.
                dividerX2 = action2.getLeft() - (int) ((getPaddingRight() - dividerPaint.getStrokeWidth()) / 2);
            }

            /* Layout title block */
            if (isVisibleView(title)) {
                // The title is centered only when it is alone in the text block; otherwise it
                // starts at the top padding.
                top = (isVisibleView(checkBox) || isVisibleView(subTitle)) ? top : (destHeight - title.getMeasuredHeight()) / 2;
                title.layout(left, top, left + title.getMeasuredWidth(), top + title.getMeasuredHeight());
                // Each stacked item moves top down by its height plus one padding.
                top = title.getBottom() + padding;
            }

            if (isVisibleView(checkBox)) {
                // Same centering rule as the title, checked against the other two text children.
                top = (isVisibleView(title) || isVisibleView(subTitle)) ? top : (destHeight - checkBox.getMeasuredHeight()) / 2;
                checkBox.layout(left, top, left + checkBox.getMeasuredWidth(), top + checkBox.getMeasuredHeight());
                top = checkBox.getBottom() + padding;
            }

            if (isVisibleView(subTitle)) {
                top = (isVisibleView(checkBox) || isVisibleView(title)) ? top : (destHeight - subTitle.getMeasuredHeight()) / 2;
                subTitle.layout(left, top, left + subTitle.getMeasuredWidth(), top + subTitle.getMeasuredHeight());
            }

            /* The text button ends at the last divider, or at the right edge */
            if (isVisibleView(textButton)) {
                // Both branches add one padding: from the icon's right edge when iconPlaced, from
                // x 0 otherwise.
                int buttonLeft = (iconPlaced && isVisibleView(icon)) ?  icon.getRight() : 0;
                // dividerX2, when set, overrides dividerX because action2 lies further left.
                if (dividerX != -1)
                    width = dividerX;

                if (dividerX2 != -1)
                    width = dividerX2;

                // A wrap-content button ends one padding past the title but not beyond width minus
                // padding; otherwise it fills to width minus padding. Either way it spans the full
                // height inside the padding.
                if (textButton.getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
                    textButton.layout(buttonLeft + padding, padding, Math.min(title.getRight() + padding, width - padding), destHeight - padding);
                } else {
                    textButton.layout(buttonLeft + padding, padding, width - padding, destHeight - padding);
                }
            }
        }
    }

    /**
     * The inner width is an upper bound for the icon and actions, each subtracting its width plus
     * padding. Width 400, padding 16, indent 0 and a 48-wide icon leave 368 - 64 = 304 for the
     * text.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int remaining = width - (getPaddingLeft() + indent + getPaddingRight()), h = 0, h2 = 0;
        int spec = MeasureSpec.makeMeasureSpec(remaining, MeasureSpec.AT_MOST);

        // Icon and action buttons
        if (isVisibleView(icon)) {
            icon.measure(spec, heightMeasureSpec);
            h = Math.max(h, icon.getMeasuredHeight());
            remaining -= (icon.getMeasuredWidth() + padding);
        }

        if (isVisibleView(action)) {
            action.measure(spec, heightMeasureSpec);
            h = Math.max(h, action.getMeasuredHeight());
            remaining -= (action.getMeasuredWidth() + padding);
        }

        if (isVisibleView(action2)) {
            action2.measure(spec, heightMeasureSpec);
            h = Math.max(h, action2.getMeasuredHeight());
            remaining -= (action2.getMeasuredWidth() + padding);
        }

        // Text children only get the width left after the icon and actions.
        spec = MeasureSpec.makeMeasureSpec(remaining, MeasureSpec.AT_MOST);

        if (isVisibleView(title)) {
            title.measure(spec, heightMeasureSpec);
            h2 = title.getMeasuredHeight();
        }

        // The text button is not stacked: it contributes the larger of its height and the title's.
        if (isVisibleView(textButton)) {
            textButton.measure(spec, heightMeasureSpec);
            h2 = Math.max(h2, textButton.getMeasuredHeight());
        }

        if (isVisibleView(checkBox)) {
            checkBox.measure(spec, heightMeasureSpec);
            // Checkbox and subtitle stack below, adding a padding gap only when something is
            // already above them, matching onLayout's spacing.
            h2 += (h2 > 0) ? checkBox.getMeasuredHeight() + padding : checkBox.getMeasuredHeight();
        }

        if (isVisibleView(subTitle)) {
            subTitle.measure(spec, heightMeasureSpec);
            h2 += (h2 > 0) ? subTitle.getMeasuredHeight() + padding : subTitle.getMeasuredHeight();
        }

        // Width is the spec size whatever its mode; a tallest icon of 48, a text block of 60 and
        // padding 16 give height 92.
        setMeasuredDimension(width, getPaddingTop() + getPaddingBottom() + Math.max(h, h2));
    }
}
