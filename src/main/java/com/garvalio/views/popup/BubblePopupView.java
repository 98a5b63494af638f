/*
 * Draws a speech-bubble popup whose body and optional arrow are traced as Android Paths and
 * painted beneath the child views, and places the popup and its arrow horizontally within a
 * parent. The constructor turns dimension resources into padding that leaves room for the stroke,
 * the shadow margin and, on the arrow side, the peak. computeOffset picks the popup's left offset
 * from an anchor point and stores arrowOffset, which dispatchDraw later hands to the path builders
 * as the arrow's position along its edge. Each dispatchDraw rewinds and rebuilds the two shared
 * Paths for the current pointer, then paints a fill, two blurred shadow strokes and a colored pass
 * with one shared Paint. Clicks on children and adapter items are reported through notifySelected.
 */
package com.garvalio.views.popup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.ViewIds;
import com.garvalio.common.HelpButton;
import com.garvalio.common.PopupViewLayout;

public abstract class BubblePopupView extends BasePopup implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * One rectangle sized to a corner's diameter; the arc helpers move it with offsetTo before
     * each arcTo, so its position is always that of the last corner drawn.
     */
    private RectF cornerRect;
    private Paint paint;
    /**
     * The blur radius equals strokeWidth; it is set on the paint only for the shadow strokes.
     */
    private BlurMaskFilter shadowFilter;

    private float peakHeight;
    private float cornerRadius;
    private float cornerDiameter;
    private float strokeWidth;
    /**
     * The right and bottom edges of the bubble sit this far in, leaving room for the shadow that
     * dispatchDraw shifts down and right by up to two stroke widths.
     */
    private float strokeInset;
    /**
     * Reused on every draw: bubblePath is the closed outline, while shadowPath traces only part of
     * it and is stroked, never filled.
     */
    private Path bubblePath = new Path();
    private Path shadowPath = new Path();

    /**
     * Pixel position of the arrow along its edge; it starts at -1 and is assigned only in
     * computeOffset's first case, so a draw before that uses -1.
     */
    private int arrowOffset = -1;

    public BubblePopupView(Context context, String popupId, int width, ArrowPosition pointer, PopupCallback popupCallback)
    {
        super(context, popupId, pointer, popupCallback);
        Resources r = getContext().getResources();
        peakHeight = r.getDimension(DimenIds.popup_peak);
        cornerRadius = r.getDimension(this.pointer.cornerRadius);
        int paddingWide = r.getDimensionPixelSize(DimenIds.popup_padding);
        int paddingLeft = r.getDimensionPixelSize(DimenIds.popup_left_padding);
        // A positive width gives the left side the same padding as the other sides; otherwise
        // popup_left_padding is used.
        if (width > 0)
            paddingLeft = paddingWide;

        cornerDiameter = 2 * cornerRadius;
        cornerRect = new RectF(0, 0, cornerDiameter, cornerDiameter);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeWidth = r.getDimension(DimenIds.popup_line_width);
        // Example: a 2 px stroke gives a 6 px inset, which is room for the stroke plus the shadow
        // shifted two stroke widths.
        strokeInset = 3 * strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        shadowFilter = new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL);

        // Example: paddingWide 16 and strokeWidth 2 give top 18, and right and bottom 22 (16 + 3 ×
        // 2).
        int top = paddingWide + (int)strokeWidth;
        int left = paddingLeft +  (int)strokeWidth;
        int right = paddingWide +  +(int)strokeInset;
        int bottom = paddingWide + (int)strokeInset;
        // Only the arrow side gets peakHeight of extra padding so children stay off the peak; for
        // BOTTOM that is the fourth argument, which setPadding applies to the bottom, and for
        // RIGHT the third, which it applies to the right. Aligned and stretch modes have no arrow,
        // and LIST_FLIPPER gets none because dispatchDraw draws no bubble for it.
        switch(this.pointer)
        {
            case TOP:
                setPadding(left, top + (int)peakHeight, bottom, right);
                break;
            case BOTTOM:
                setPadding(left, top, bottom, right + (int)peakHeight);
                break;
            case LEFT:
                setPadding(left + (int)peakHeight, top, bottom, right);
                break;
            case RIGHT:
                setPadding(left, top, bottom + (int)peakHeight, right);
                break;
            case ALIGN_LEFT:
            case ALIGN_RIGHT:
            case ALIGN_RIGHT_FULL:
            case ALIGN_FULL:
            case STRETCH_FIT:
                setPadding(left, top, bottom, right);
                break;
            case LIST_FLIPPER:
                setPadding(0, 0, 0, 0);
                break;
        }
    }

    /**
     * Traces clockwise: top edge, right edge, then the bottom edge with the arrow hanging below at
     * x = arrowOffset, then the left edge. The body's bottom sits at h - (peakHeight +
     * strokeInset), so the arrow tip lands at h - strokeInset. shadowPath starts on the right edge
     * one radius below the top and runs around to the bottom-left corner, arrow included.
     */
    private void buildBottomPath(float w, float h)
    {
        float fixedX = strokeWidth;
        float fixedX2 = w - strokeInset;
        float fixedY2 = h - (peakHeight + strokeInset);
        bubblePath.rewind();
        shadowPath.rewind();
        bubblePath.moveTo(fixedX + cornerRadius, fixedX);
        arcTopRight(bubblePath, fixedX2 - cornerDiameter, fixedX);
        shadowPath.moveTo(fixedX2, fixedX + cornerRadius);
        arcBottomRight(bubblePath, fixedX2 - cornerDiameter, fixedY2 - cornerDiameter);
        arcBottomRight(shadowPath, fixedX2 - cornerDiameter, fixedY2 - cornerDiameter);
        addVerticalArrow(bubblePath, arrowOffset, fixedY2, peakHeight);
        addVerticalArrow(shadowPath, arrowOffset, fixedY2, peakHeight);
        arcBottomLeft(bubblePath, fixedX , fixedY2 - cornerDiameter);
        shadowPath.lineTo(fixedX + cornerRadius, fixedY2);
        arcTopLeft(bubblePath, fixedX, fixedX);
        bubblePath.close();

    }

    /**
     * Same clockwise tracing with explicit bounds; the arrow is added on the left edge while
     * climbing back up, with a negative height so its tip points left to fixedX - peakHeight.
     * dispatchDraw passes fixedX = peakHeight + strokeWidth, so the tip lands at x = strokeWidth;
     * the shadow stops at the bottom-left corner and does not include the arrow.
     */
    private void buildLeftPath(float fixedX, float fixedY, float fixedX2, float fixedY2, float offset)
    {
        bubblePath.rewind();
        shadowPath.rewind();
        bubblePath.moveTo(fixedX + cornerRadius, fixedY);
        arcTopRight(bubblePath, fixedX2 - cornerDiameter, fixedY);
        shadowPath.moveTo(fixedX2, fixedY + cornerRadius);
        arcBottomRight(bubblePath, fixedX2 - cornerDiameter, fixedY2 - cornerDiameter);
        arcBottomRight(shadowPath, fixedX2 - cornerDiameter, fixedY2 - cornerDiameter);
        arcBottomLeft(bubblePath, fixedX, fixedY2 - cornerDiameter);
        shadowPath.lineTo(fixedX + cornerRadius, fixedY2);
        addHorizontalArrow(bubblePath, fixedX, offset, -peakHeight);
        arcTopLeft(bubblePath, fixedX, fixedY);
        bubblePath.close();
    }

    /**
     * Rounded rectangle without an arrow: fixedX holds strokeInset and serves as the right and
     * bottom inset, while the left and top edges sit at strokeWidth. Example: w 200, h 100 and
     * strokeWidth 2 give an outline spanning x 2..194 and y 2..94. shadowPath runs from the
     * top-right corner around to the bottom-left corner.
     */
    private void buildFullPath(float w, float h)
    {
        float fixedX = strokeInset;
        float fixedY = strokeWidth;
        float fixedX2 = w - fixedX;
        float fixedY2 = h - fixedX;
        bubblePath.rewind();
        shadowPath.rewind();
        bubblePath.moveTo(fixedY + cornerRadius, fixedY);
        shadowPath.moveTo(fixedX2 - cornerRadius, fixedY);
        arcTopRight(bubblePath, fixedX2 - cornerDiameter, fixedY);
        arcTopRight(shadowPath, fixedX2 - cornerDiameter, fixedY);
        arcBottomRight(bubblePath, fixedX2 - cornerDiameter, fixedY2 - cornerDiameter);
        arcBottomRight(shadowPath, fixedX2 - cornerDiameter, fixedY2 - cornerDiameter);
        arcBottomLeft(bubblePath, strokeWidth, fixedY2 - cornerDiameter);
        arcBottomLeft(shadowPath, strokeWidth, fixedY2 - cornerDiameter);
        arcTopLeft(bubblePath, strokeWidth, fixedY);
        bubblePath.close();
    }
    /**
     * The arrow goes on the right edge while descending, before the bottom-right corner, with its
     * tip at fixedX2 + peakHeight; dispatchDraw reserves that space by passing fixedX2 = w -
     * (peakHeight + strokeInset). Both paths include the arrow.
     */
    private void buildRightPath(float fixedX, float fixedY, float fixedX2, float fixedY2, float offset)
    {
        bubblePath.rewind();
        shadowPath.rewind();
        bubblePath.moveTo(fixedX + cornerRadius, fixedY);
        arcTopRight(bubblePath, fixedX2 - cornerDiameter, fixedY);
        shadowPath.moveTo(fixedX2, fixedY + cornerRadius);
        addHorizontalArrow(bubblePath, fixedX2, offset, peakHeight);
        addHorizontalArrow(shadowPath, fixedX2, offset, peakHeight);
        arcBottomRight(bubblePath, fixedX2 - cornerDiameter, fixedY2 - cornerDiameter);
        arcBottomRight(shadowPath, fixedX2 - cornerDiameter, fixedY2 - cornerDiameter);
        arcBottomLeft(bubblePath, fixedX, fixedY2 - cornerDiameter);
        shadowPath.lineTo(fixedX + cornerRadius, fixedY2);
        arcTopLeft(bubblePath, fixedX, fixedY);
        bubblePath.close();
    }

    /**
     * The body's top is pushed down to strokeWidth + peakHeight so the upward arrow, added first
     * along the top edge at x = arrowOffset, has its tip at y = strokeWidth. The shadow covers
     * only the right and bottom edges.
     */
    private void buildTopPath(float w, float h)
    {
        float fixedX = strokeWidth;
        float fixedX2 = w - strokeInset;
        float fixedY2 = h - strokeInset;
        float fixedY = strokeWidth + peakHeight;
        bubblePath.rewind();
        shadowPath.rewind();
        bubblePath.moveTo(fixedX + cornerRadius, fixedY);
        addVerticalArrow(bubblePath, arrowOffset, fixedY, -peakHeight);
        arcTopRight(bubblePath, fixedX2 - cornerDiameter, fixedY);
        shadowPath.moveTo(fixedX2, fixedY + cornerRadius);
        arcBottomRight(bubblePath, fixedX2 - cornerDiameter, fixedY2 - cornerDiameter);
        arcBottomRight(shadowPath, fixedX2 - cornerDiameter, fixedY2 - cornerDiameter);
        arcBottomLeft(bubblePath, fixedX , fixedY2 - cornerDiameter);
        shadowPath.lineTo(fixedX + cornerRadius, fixedY2);
        arcTopLeft(bubblePath, fixedX, fixedY);
        bubblePath.close();
    }

    /**
     * Android angles run clockwise from the positive x axis, so start 90 with sweep 90 draws the
     * bottom-left quarter from the bottom edge up to the left edge; arcTo first draws a line from
     * the current point to the arc start, and those lines form the straight edges.
     */
    private void arcBottomLeft(Path path, float x, float y)
    {
        cornerRect.offsetTo(x, y);
        path.arcTo(cornerRect, 90, 90);
    }
    /**
     * Quarter from the right edge (0°) down to the bottom edge (90°).
     */
    private void arcBottomRight(Path path, float x, float y)
    {
        cornerRect.offsetTo(x, y);
        path.arcTo(cornerRect, 0, 90);
    }

    /**
     * Draws a bulged triangle on a vertical edge at x1: a line to the base start 0.8 × arrowHeight
     * above y1, a curve out to the tip at x1 + arrowHeight, and a curve back to 0.8 × arrowHeight
     * below y1. The sign picks the direction: with -12 at y1 = 100 the base starts at y 109.6, the
     * tip is at x1 - 12 and the curve ends at 90.4, which suits upward travel on the left edge.
     */
    private void addHorizontalArrow(Path path, float x1, float y1, float arrowHeight)
    {
        float arrowY1 = 0.8f *  arrowHeight;
        float arrowY2 = arrowHeight / 5;
        float arrowX2 = x1 + arrowHeight/4;
        path.lineTo(x1, y1 - arrowY1);
        path.quadTo(arrowX2, y1 - arrowY2, x1 + arrowHeight, y1);
        path.quadTo(arrowX2, y1 + arrowY2, x1, y1 + arrowY1);
    }

    /**
     * Quarter from the left edge (180°) up to the top edge (270°); closing the path then joins it
     * to the start point.
     */
    private void arcTopLeft(Path path, float x, float y)
    {
        cornerRect.offsetTo(x, y);
        path.arcTo(cornerRect, 180, 90);
    }
    /**
     * Quarter from the top edge (270°) to the right edge (360°).
     */
    private void arcTopRight(Path path, float x, float y)
    {
        cornerRect.offsetTo(x, y);
        path.arcTo(cornerRect, 270, 90);
    }

    /**
     * Same shape on a horizontal edge at y1, centered on x1, with a base 1.6 × |arrowHeight| wide.
     * A positive height, used along the bottom while moving left, runs from x1 + 0.8h to the tip
     * below and on to x1 - 0.8h; with peak 12 and x1 50 the base spans 59.6 to 40.4. A negative
     * height mirrors it upward and left-to-right for the top edge.
     */
    private void addVerticalArrow(Path path, float x1, float y1, float arrowHeight)
    {
        float arrowX1 = 0.8f *  arrowHeight;
        float arrowX2 = arrowHeight / 5;
        float arrowY2 = y1 + arrowHeight/4;
        path.lineTo(x1 + arrowX1, y1);
        path.quadTo(x1 + arrowX2, arrowY2, x1, y1 + arrowHeight);
        path.quadTo(x1 - arrowX2, arrowY2, x1 - arrowX1, y1);
    }

    /**
     * The bubble is painted before the children so they draw on top. Arrow modes start with
     * translucent black, while aligned modes start with opaque white and use a different color in
     * the last pass.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // getDrawWidth lets subclasses narrow the bubble; the height is always the full view
        // height.
        int w = getDrawWidth();
        int h = getHeight();
        int color = Color.rgb(243, 244, 198);
        switch(pointer)
        {
            case TOP:
                buildTopPath(w, getHeight());
                paint.setColor(Color.BLACK);
                paint.setAlpha(200);
                break;
            case BOTTOM:
                buildBottomPath(w, getHeight());
                paint.setColor(Color.BLACK);
                paint.setAlpha(200);
                break;
            case LEFT:
                buildLeftPath(peakHeight + strokeWidth, strokeWidth, w - strokeInset, h - strokeInset, arrowOffset);
                paint.setColor(Color.BLACK);
                paint.setAlpha(200);
                break;
            case RIGHT:
                buildRightPath(strokeWidth, strokeWidth, w - (peakHeight + strokeInset), h - strokeInset, arrowOffset);
                paint.setColor(Color.BLACK);
                paint.setAlpha(200);
                break;
            case ALIGN_LEFT:
            case ALIGN_RIGHT:
            case ALIGN_RIGHT_FULL:
            case ALIGN_FULL:
            case STRETCH_FIT:
                buildFullPath(w, getHeight());
                paint.setColor(Color.WHITE);
                paint.setAlpha(255);
                color = Color.rgb(82, 147, 236);
                break;
            case LIST_FLIPPER:
                // No bubble here: only the children are drawn.
                super.dispatchDraw(canvas);
                return;
        }

        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(bubblePath, paint);
        // Draw shadow from path
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setMaskFilter(shadowFilter);
        paint.setAlpha(150);
        // The shadow is stroked twice, shifted one and then two stroke widths down and right with
        // fading alpha, and is then shifted back so shadowPath returns to the coordinates it was
        // built in.
        shadowPath.offset(strokeWidth, strokeWidth);
        canvas.drawPath(shadowPath, paint);
        shadowPath.offset(strokeWidth, strokeWidth);
        paint.setAlpha(120);
        canvas.drawPath(shadowPath, paint);
        shadowPath.offset(-strokeWidth * 2, -strokeWidth * 2);

        // Draw inner color
        paint.setMaskFilter(null);
        // The style is still STROKE from the shadow passes, so this pass outlines bubblePath in
        // color; setAlpha after setColor replaces the color's alpha with 210.
        paint.setColor(color);
        paint.setAlpha(210);
        canvas.drawPath(bubblePath, paint);

        //Draw children
        super.dispatchDraw(canvas);
    }

    /**
     * Returns the popup's left offset in a parent of parentWidth for an anchor x of point, using
     * the measured width, so it must run after measure. padding keeps side-placed popups off the
     * parent edges.
     */
    @Override
    public int  computeOffset(int point, int parentWidth)
    {
        int padding = (int)cornerRadius + (int)(4 * strokeWidth);
        int w = getMeasuredWidth();
        int offset = parentWidth - w;
        int centered = offset / 2;
        // Cases follow the ordinal order of the pointer position
        switch(pointer.ordinal())
        {
            // Centers the popup in the parent, then shifts it so point stays between peak and
            // maxArrowOffset from the popup's left. Example: parentWidth 500, w 200, cornerRadius
            // 10, peakHeight 12 and strokeWidth 2 give centered 150, peak 22 and maxArrowOffset
            // 170; point 100 moves centered to 78, so offset is 78 and arrowOffset is 22.
            case 0:
            case 1:
            {
                int peak =  (int)(cornerRadius + peakHeight);
                int maxArrowOffset = w - ((int)(4 * strokeWidth) +peak);
                // Keep the arrow clear of the left corner
                if (centered + peak > point)
                {
                    centered = point - peak;
                    if (centered < 0)
                        centered = 0;
                }
                // Keep the arrow clear of the right corner; right-align when the shifted popup would overflow
                if (centered + maxArrowOffset < point)
                {
                    centered = point - maxArrowOffset;
                    // If the shifted popup would run past parentWidth, offset keeps its initial
                    // parentWidth - w, and the clamp below limits arrowOffset.
                    if (centered + w <= parentWidth)
                        offset = centered;
                }
                else
                    offset = centered;
                // The clamp keeps the arrow clear of both corners even when point is out of reach.
                arrowOffset = Math.min(Math.max(point - offset, peak), maxArrowOffset);
                break;
            }
            // The popup starts at point and is pulled left to end padding short of parentWidth,
            // but never further left than padding. Example with padding 18: point 400, w 200 and
            // parentWidth 500 give 282.
            case 4:
                offset = point;
                if (point + w + padding > parentWidth)
                {
                    offset =  parentWidth - (w + padding);
                    if (offset < padding)
                        offset = padding;
                }
                break;
            // The popup sits to the left of point, ending padding short of it, clamped to padding;
            // point 100 with w 200 gives -118, which becomes 18.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                offset = point - (w + padding);
                if (offset < padding)
                    offset = padding;
                break;
            // Ordinals 2 and 3 and any ordinal above 9 are rejected.
            default:
                throw(new IllegalArgumentException("PopupView: getLeftLayout"));
        }
        return offset;
    }

    @Override
    public void onClick(View v)
    {
        // The clicked view's tag must be an Integer; a null tag throws NullPointerException on
        // unboxing.
        notifySelected(this, (Integer)v.getTag(), true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
    {
        // Items tagged with a MenuSection report section.position only when enabled, and the cast
        // requires this popup to be a MenuPopup; other items report their adapter position.
        if (view.getTag() instanceof MenuSection)
        {
            MenuSection section = (MenuSection)view.getTag();
            if (section.enabled)
                notifySelected((MenuPopup)this, section.position, true);
        }
        else
            notifySelected(this, pos, true);
    }

    /**
     * The width the bubble is drawn across; subclasses override it to leave room outside the
     * bubble.
     */
    protected int getDrawWidth()
    {
        return getWidth();
    }

    /**
     * Estimates how wide an item view wants to be by measuring its known children one by one, not
     * the item as a whole.
     */
    static int measureItemWidth(View listView, int maxWidth)
    {
        int requestedWidth;
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int maxSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        // Listbox layout: icons count with their padding, the text width is the wider of the
        // checked text and the category, and three times the item's left padding is added.
        // Example: icon 24 + 8, help button 40, text 120, category 90 and left padding 8 give 32 +
        // 40 + 120 + 24 = 216, under a 300 cap.
        if (listView.getId() == ViewIds.listbox_item)
        {
            int iconWidth = 0;
            int textWidth = 0;
            int categoryWidth = 0;
            int buttonWidth = 0;

            HelpButton helpButton = (HelpButton)listView.findViewById(ViewIds.help);
            if (helpButton !=  null && helpButton.getVisibility() == View.VISIBLE)
            {
                helpButton.measure(unspecifiedSpec, unspecifiedSpec);
                buttonWidth = helpButton.getMeasuredWidth();
            }
            ImageView menuIcon = (ImageView)listView.findViewById(ViewIds.menu_icon);
            if (menuIcon !=  null && menuIcon.getVisibility() != View.GONE)
            {
                menuIcon.measure(unspecifiedSpec, unspecifiedSpec);
                iconWidth += menuIcon.getMeasuredWidth() + menuIcon.getPaddingLeft() + menuIcon.getPaddingRight();
            }
            ImageView icon = (ImageView)listView.findViewById(ViewIds.icon);
            if (icon != null && icon.getVisibility() != View.GONE)
            {
                icon.measure(unspecifiedSpec, unspecifiedSpec);
                iconWidth += icon.getMeasuredWidth() + icon.getPaddingLeft() + icon.getPaddingRight();
            }
            CheckedTextView textView =  (CheckedTextView)listView.findViewById(ViewIds.checkedTextView);
            // This view is used without a null check, so listbox_item layouts must contain it.
            textView.measure(maxSpec, unspecifiedSpec);
            textWidth = textView.getMeasuredWidth();
            TextView textView2 =  (TextView)listView.findViewById(ViewIds.category);
            if (textView2 != null && textView2.getVisibility() != View.GONE)
            {
                textView2.measure(maxSpec, unspecifiedSpec);
                categoryWidth = textView2.getMeasuredWidth();
                textWidth = Math.max(textWidth, categoryWidth);
            }
            int padding = listView.getPaddingLeft() * 3;
            requestedWidth = Math.min(maxWidth, iconWidth + buttonWidth + textWidth + padding);
        }
        else
        {
            View textView = listView.findViewById(ViewIds.text);
            // Simple text view
            if (textView !=  null && textView instanceof CheckedTextView)
            {
                CheckedTextView text = (CheckedTextView)textView;
                // The text width comes straight from the paint, on one line, before padding is
                // added.
                int textWidth = (int)text.getPaint().measureText(text.getText().toString());
                requestedWidth = Math.min(maxWidth, textWidth + text.getPaddingLeft() + text.getPaddingRight());
            }
            else
            {
                int iconWidth = 0;
                int menuTextWidth = 0;
                int textWidth = 0;
                int padding = listView.getPaddingLeft() * 3;
                ImageView menuIcon = (ImageView)listView.findViewById(ViewIds.menu_icon);
                if (menuIcon != null && menuIcon.getVisibility() != View.GONE)
                {
                    menuIcon.measure(unspecifiedSpec, unspecifiedSpec);
                    iconWidth = menuIcon.getMeasuredWidth();
                }
                TextView menuText = (TextView)listView.findViewById(ViewIds.menu_text);
                // When the enabled menu text is not VISIBLE, the disabled variant is measured
                // instead.
                if (menuText != null &&  menuText.getVisibility() != View.VISIBLE)
                    menuText = (TextView)listView.findViewById(ViewIds.menu_text_disabled);
                if (menuText != null)
                {
                    // Each text is measured AT_MOST the width left after padding and the icon, and
                    // the secondary texts also subtract the menu text; of the group name and the
                    // two text lines, only the widest counts.
                    int newSpec = View.MeasureSpec.makeMeasureSpec(maxWidth - padding - iconWidth, View.MeasureSpec.AT_MOST);
                    menuText.measure(newSpec, unspecifiedSpec);
                    menuTextWidth = menuText.getMeasuredWidth();
                }
                TextView groupName = (TextView)listView.findViewById(ViewIds.groupName);
                if (groupName !=  null && groupName.getVisibility() == View.VISIBLE)
                {
                    int newSpec = View.MeasureSpec.makeMeasureSpec(maxWidth - padding - iconWidth - menuTextWidth, View.MeasureSpec.AT_MOST);
                    groupName.measure(newSpec, unspecifiedSpec);
                    textWidth = groupName.getMeasuredWidth();
                }
                TextView text1 = (TextView)listView.findViewById(ViewIds.list_view_text1);
                if (text1 !=  null && text1.getVisibility() == View.VISIBLE)
                {
                    int newSpec = View.MeasureSpec.makeMeasureSpec(maxWidth - padding - iconWidth - menuTextWidth, View.MeasureSpec.AT_MOST);
                    text1.measure(newSpec, unspecifiedSpec);
                    textWidth = Math.max(textWidth, text1.getMeasuredWidth());
                }
                TextView text2 = (TextView)listView.findViewById(ViewIds.list_view_text2);
                if (text2 !=  null && text2.getVisibility() == View.VISIBLE)
                {
                    int newSpec = View.MeasureSpec.makeMeasureSpec(maxWidth - padding - iconWidth - menuTextWidth, View.MeasureSpec.AT_MOST);
                    text2.measure(newSpec, unspecifiedSpec);
                    textWidth = Math.max(textWidth, text2.getMeasuredWidth());
                }
                // This branch adds the parts without a final min against maxWidth.
                requestedWidth =  textWidth + iconWidth + menuTextWidth + padding;
            }
        }
        return requestedWidth;
    }

    public interface PopupAttachListener
    {
        public void attach(PopupPresenter presenter, View background);
    }

    public interface PopupPresenter
    {
        public void show(Activity activity, PopupViewLayout viewLayout, Rect hitRect, PopupCallback callback);
    }
}
