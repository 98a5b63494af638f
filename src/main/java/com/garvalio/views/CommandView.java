/*
 * Shows one command group as a set of list boxes and text views inside this layout, and finds or
 * clicks the control under a point. bindData first chooses one of the two select list boxes for
 * the group's first content. It then hides and clears every slot in the controls table through
 * resetControls, and shows one slot for each remaining content, pairing content i with the group's
 * action slot i-1. findViewAt walks the visible view tree depth first, moving the point into each
 * group's child coordinates, and performClickAt clicks the control it finds.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandType;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxContent;

public class CommandView extends LinearLayout {

    /**
     * Names one place a content can be shown: the view to fill, the group holding it (0 when it
     * has none) and its kind, which decides whether bindData fills it as a list box or as a text
     * view.
     */
    public static class ControlSlot {
        private final int containerId;
        private final int viewId;
        final int kind;

        ControlSlot(int containerId, int viewId, int kind) {
            this.containerId = containerId;
            this.viewId = viewId;
            this.kind = kind;
        }
    }

    // Kind 1 is a ListBox, kind 2 a TextView.
    public static final ControlSlot formOnlyControl = new ControlSlot(0, ViewIds.lbFormOnly, 1);
    public static final ControlSlot form1Control = new ControlSlot(ViewIds.formFieldGroup1, ViewIds.lbForm1, 1);
    public static final ControlSlot filter1Control = new ControlSlot(ViewIds.formFieldGroup1, ViewIds.lbFilter1, 1);
    public static final ControlSlot field1Control = new ControlSlot(ViewIds.formFieldGroup1, ViewIds.lbField1, 1);
    public static final ControlSlot form2Control = new ControlSlot(ViewIds.formFieldGroup2, ViewIds.lbForm2, 1);
    public static final ControlSlot field2Control = new ControlSlot(ViewIds.formFieldGroup2, ViewIds.lbField2, 1);
    public static final ControlSlot formReportControl = new ControlSlot(ViewIds.formReportGroup, ViewIds.lbFormReport, 1);
    public static final ControlSlot filterReportControl = new ControlSlot(ViewIds.formReportGroup, ViewIds.lbFilterReport, 1);
    public static final ControlSlot reportControl = new ControlSlot(ViewIds.formReportGroup, ViewIds.lbReport, 1);
    public static final ControlSlot formLayoutControl = new ControlSlot(ViewIds.formLayoutGroup, ViewIds.lbFormLayout, 1);
    public static final ControlSlot layoutControl = new ControlSlot(ViewIds.formLayoutGroup, ViewIds.lbLayout, 1);
    public static final ControlSlot menuControl = new ControlSlot(0, ViewIds.lbMenu, 1);
    public static final ControlSlot textControl1 = new ControlSlot(0, ViewIds.textView1, 2);
    public static final ControlSlot textControl1Bottom = new ControlSlot(0, ViewIds.textView1Bottom, 2);
    public static final ControlSlot textControl2 = new ControlSlot(0, ViewIds.textView2, 2);

    /**
     * All fifteen slots declared above are listed, so resetControls hides each of them. Several
     * slots share a container, which is then hidden more than once.
     */
    private static final ControlSlot[] controls = {
            formOnlyControl,
            formReportControl, reportControl, textControl1Bottom,
            formLayoutControl, layoutControl,
            form1Control, field1Control,
            form2Control, field2Control,
            menuControl,
            filter1Control,
            filterReportControl,
            textControl1,
            textControl2
    };

    public CommandView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Depth-first search for the first visible ListBox or TextView whose hit rect holds (x, y),
     * given in the coordinates of view's parent. hitRect is scratch space reused at every level,
     * so afterwards it holds whichever view was tested last.
     */
    private View findChildAt(View view, Rect hitRect, int x, int y) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // Leaf controls are tested before the ViewGroup branch, so each is matched as a whole and
        // its children are never searched.
        if (view instanceof ListBox || view instanceof TextView) {
            view.getHitRect(hitRect);
            if (hitRect.contains(x, y))
                return view;
        } else if (view instanceof ViewGroup) {
            view.getHitRect(hitRect);
            if (!hitRect.contains(x, y)) {
                return null;
            }
            // Shift the point into this group's coordinates, since its children's hit rects are
            // relative to it. Example: the point (50, 40) in a group whose rect starts at (10, 30)
            // becomes (40, 10) for its children.
            x -= hitRect.left;
            y -= hitRect.top;
            ViewGroup group = (ViewGroup) view;
            int n = group.getChildCount();
            // Children are tried in index order, so when two of them match, the one with the lower
            // index wins.
            for (int i = 0; i < n; i++) {
                View child = findChildAt(group.getChildAt(i), hitRect, x, y);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Hides every slot and its container and unhooks its content or click listener, so a slot that
     * the next bind does not reach shows nothing from an earlier group.
     */
    private void resetControls() {
        for (ControlSlot item : controls) {
            if (item.containerId != 0) {
                findViewById(item.containerId).setVisibility(View.GONE);
            }
            switch (item.kind) {
                case 1:
                    // The generic findViewById casts to the declared type, so a slot whose kind
                    // does not match its view's class throws ClassCastException here.
                    ListBox listBox = findViewById(item.viewId);
                    listBox.setVisibility(View.GONE);
                    listBox.detachContent();
                    break;
                case 2:
                    TextView textView = findViewById(item.viewId);
                    textView.setVisibility(View.GONE);
                    textView.setOnClickListener(null);
                    // Resets the text view to a fixed string before it is hidden.
                    textView.setText("FF");
                    break;
            }
        }
    }

    /**
     * Entry point for hit testing. x and y are in this view's coordinates, the space its
     * children's hit rects use. Returns null when no visible control contains the point.
     */
    public View findViewAt(Rect hitRect, int x, int y) {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = findChildAt(getChildAt(i), hitRect, x, y);
            if (child != null)
                return child;
        }
        return null;
    }

    /**
     * Clicks the control under the point, if any; x and y as for findViewAt.
     */
    public void performClickAt(Rect hitRect, int x, int y) {
        View view = findViewAt(hitRect, x, y);
        if (view != null) {
            view.performClick();
        }
    }

    /**
     * Returns true when the group shows a select list box that can add, that is, when it has a
     * root command or is not read-only. lbContents[0] must exist; the later entries may be null.
     */
    public boolean bindData(CommandGroup commandGroup) {
        ListBoxContent[] lbContents = commandGroup.getListBoxes();
        CommandType rootCmd = commandGroup.getRootCmd();
        ControlSlot[] crop = commandGroup.getActions();
        String rootTitle = commandGroup.getTitle(getContext());

        boolean hasAdd = false;
        ListBox lb1 = findViewById(ViewIds.lbSelectOnly);
        ListBox lb2 = findViewById(ViewIds.lbSelect);

        // Without a root command, the corner-marked select-only box carries the first content. It
        // is hidden when the group is read-only but still gets the content. Otherwise the plain
        // select box takes the content and is titled with the group's title when that title is not
        // empty.
        if (rootCmd == null) {
            if (commandGroup.isReadOnly()) {
                lb1.setVisibility(View.GONE);
            } else {
                lb1.setVisibility(View.VISIBLE);
                hasAdd = true;
            }
            lb1.setShowCornerMark(true);
            lb1.setContent(lbContents[0]);
            lb2.setVisibility(View.GONE);
            lb2.detachContent();

        } else {
            lb1.setVisibility(View.GONE);
            lb1.detachContent();
            lb2.setVisibility(View.VISIBLE);
            lb2.setShowCornerMark(false);
            lb2.setContent(lbContents[0]);
            if (!TextUtils.isEmpty(rootTitle))
                lb2.setText(rootTitle);
            hasAdd = true;
        }

        // Touches only the slot table, not lbSelectOnly or lbSelect. It must run before the loop
        // so that every slot the loop shows starts hidden and detached.
        resetControls();

        for (int i = 1; i < lbContents.length; i++) {

            // Skip any 'null' list boxes.
            ListBoxContent listBoxContent = lbContents[i];
            if (listBoxContent == null)
                continue;

            // Content i goes to action slot i-1, because content 0 went to a select box. Example:
            // with four contents and two actions, contents 1 and 2 fill actions 0 and 1, and
            // content 3 is only logged.
            if (crop.length > i - 1) {
                ControlSlot controlCrop = crop[i - 1];

                // Set the 'container' visible.
                if (controlCrop.containerId != 0) {
                    findViewById(controlCrop.containerId).setVisibility(View.VISIBLE);
                }
                switch (controlCrop.kind) {
                    case 1:
                        ListBox listBox = findViewById(controlCrop.viewId);
                        listBox.setShowCornerMark(false);
                        listBox.setVisibility(View.VISIBLE);
                        // The content is attached to the box first and then bound to it.
                        listBox.setListBoxContent(listBoxContent);
                        listBoxContent.bindTo(listBox);
                        break;
                    case 2:
                        TextView textView = findViewById(controlCrop.viewId);
                        textView.setVisibility(View.VISIBLE);
                        listBoxContent.bindTo(textView);
                        // The click listener comes from the content and replaces the null set by
                        // resetControls.
                        textView.setOnClickListener(listBoxContent.getClickListener());
                        break;
                }
            } else {
                // A content with no slot stays unshown, and the loop moves on to the next content.
                Log.d("SF", "Control Block missing!");
            }
        }

        // Force a layout pass
        requestLayout();

        return hasAdd;
    }
}
