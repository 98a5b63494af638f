/*
 * Holds the display state of one list row: a RowStyle picks the layout, background color and
 * drawable resources, and the row carries title and subtitle text, four icon slots, a click
 * listener and opaque tag and data objects. Depth is summed along the chain of parent rows. The
 * checked flag starts from the extra icon and afterwards follows the handler returned by
 * setCheckedListener, which records each change before passing it on. The bound view is held only
 * through a weak reference.
 */
package com.garvalio.views;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.garvalio.common.ListItem;
import com.garvalio.ColorIds;
import com.garvalio.DrawableIds;
import com.garvalio.ViewIds2;

import java.lang.ref.WeakReference;

public class ListRow {
  /**
   * Each constant bundles a layout, a background color, a states drawable and a normal and a
   * selected background; every constant uses the same two backgrounds, and only SUBLEVEL2 uses a
   * different states drawable.
   */
  public enum RowStyle {
    STANDARD(ViewIds2.row_layout_item, ColorIds.white, DrawableIds.row_layout_states, DrawableIds.listbox_transparent_background, DrawableIds.listbox_selected_background),
    STANDARD_BUTTON(ViewIds2.row_layout_button_item, ColorIds.white, DrawableIds.row_layout_states, DrawableIds.listbox_transparent_background, DrawableIds.listbox_selected_background),
    CATEGORY(ViewIds2.row_layout_item_category, ColorIds.categoryBkg, DrawableIds.row_layout_states, DrawableIds.listbox_transparent_background, DrawableIds.listbox_selected_background),
    SMALL_CATEGORY(ViewIds2.row_layout_item_small_category, ColorIds.categoryBkg, DrawableIds.row_layout_states, DrawableIds.listbox_transparent_background, DrawableIds.listbox_selected_background),
    DUP_CATEGORY(ViewIds2.row_layout_item_dup_category, ColorIds.categoryBkg, DrawableIds.row_layout_states, DrawableIds.listbox_transparent_background, DrawableIds.listbox_selected_background),
    SUBLEVEL1(ViewIds2.row_layout_item_sublayout, ColorIds.white, DrawableIds.row_layout_states, DrawableIds.listbox_transparent_background, DrawableIds.listbox_selected_background),
    SUBLEVEL2(ViewIds2.row_layout_sublayout_two, ColorIds.white, DrawableIds.sf_button_layout_states, DrawableIds.listbox_transparent_background, DrawableIds.listbox_selected_background),;

    private final int layoutRes;
    private final int backgroundColorRes;
    private final int statesRes;
    private final int normalBackgroundRes;
    private final int selectedBackgroundRes;

    private RowStyle(int layoutRes, int backgroundColorRes, int statesRes, int normalBackgroundRes, int selectedBackgroundRes) {
      this.layoutRes = layoutRes;
      this.backgroundColorRes = backgroundColorRes;
      this.statesRes = statesRes;
      this.normalBackgroundRes = normalBackgroundRes;
      this.selectedBackgroundRes = selectedBackgroundRes;
    }

    /**
     * Looks the color up through the context's resources on every call instead of caching it, so
     * the result follows the current resources.
     */
    public int resolveBackgroundColor(Context context) {
      return context.getResources().getColor(backgroundColorRes);
    }

    public int getStatesRes() {
      return statesRes;
    }

    public int getNormalBackgroundRes() {
      return normalBackgroundRes;
    }

    public int getSelectedBackgroundRes() {
      return selectedBackgroundRes;
    }
  }

  /**
   * All four NO_* markers are null, so the has* checks below are plain non-null tests; passing
   * them to the constructor just makes the empty slots readable.
   */
  public static final ListItem NO_SECONDARY_ICON = null;
  public static final OnClickListener NO_CLICK_LISTENER = null;
  public static final ListItem NO_PRIMARY_ICON = null;
  public static final ListItem NO_EXTRA_ICON = null;

  private final RowStyle style;
  private final Spanned title;
  private final Spanned subtitle;
  private final OnClickListener clickListener;
  private final boolean wide;
  private final Object tag;
  private final Object data;
  private final ListItem extraIcon;
  private final ListRow parent;
  private final int depth;

  private boolean checked;
  private OnCheckedChangeListener checkedListener;

  private ListItem primaryIcon = NO_PRIMARY_ICON;
  private ListItem secondaryIcon = NO_SECONDARY_ICON;
  /**
   * The tertiary slot reuses the secondary marker, and hasTertiaryIcon compares against that same
   * null constant.
   */
  private ListItem tertiaryIcon = NO_SECONDARY_ICON;
  private WeakReference<View> viewRef;

  /**
   * Stores the new state before forwarding, so isChecked matches the widget even when no outside
   * listener has been set.
   */
  private OnCheckedChangeListener checkedChangeHandler = new OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      checked = isChecked;
      if (checkedListener != null) {
        checkedListener.onCheckedChanged(buttonView, isChecked);
      }
    }
  };

  /**
   * The checked flag is seeded from the extra icon when one is given and stays false otherwise;
   * primary and secondary icons may be replaced later, the extra icon may not.
   */
  public ListRow(RowStyle style, ListRow parent, int depth, Spanned title, Spanned subtitle, ListItem primaryIcon, ListItem extraIcon, ListItem secondaryIcon, OnClickListener clickListener, boolean wide, Object tag, Object data) {
    this.style = style;
    this.parent = parent;
    this.depth = depth;
    this.clickListener = clickListener;
    this.primaryIcon = primaryIcon;
    this.secondaryIcon = secondaryIcon;
    this.extraIcon = extraIcon;
    if (extraIcon != null) {
      this.checked = extraIcon.isChecked();
    }
    this.title = title;
    this.subtitle = subtitle;
    this.wide = wide;
    this.tag = tag;
    this.data = data;
  }

  public boolean isWide() {
    return wide;
  }

  public void setTertiaryIcon(ListItem icon) {
    tertiaryIcon = icon;
  }

  public void setPrimaryIcon(ListItem icon) {
    this.primaryIcon = icon;
  }
  public void onIndexChanged(int index) {
    // no-op
  }

  /**
   * A weak reference, so the row does not keep a recycled or detached view alive.
   */
  public void setView(View view) {
    this.viewRef = new WeakReference<View>(view);
  }

  public ListItem getSecondaryIcon() {
    return secondaryIcon;
  }

  public ListItem getTertiaryIcon() {
    return tertiaryIcon;
  } 

  public int resolveColor(Context context) {
    return style.resolveBackgroundColor(context);
  }

  public ListItem getExtraIcon() {
    return extraIcon;
  }

  public ListItem getPrimaryIcon() {
    return primaryIcon;
  }

  /**
   * Adds this row's own depth to its parent's total, recursing up to the root; for example a root
   * at 0, a child at 1 and a grandchild at 1 give the grandchild 2.
   */
  public int getDepth() {
    if (parent != null) {
      return parent.getDepth() + depth;
    }
    return depth;
  }

  public int getLayoutRes() {
    return style.layoutRes;
  }

  /**
   * The caller must install the returned handler on the CompoundButton, not its own listener;
   * otherwise the checked flag never updates and the given listener is never called.
   */
  public OnCheckedChangeListener setCheckedListener(OnCheckedChangeListener onCheckedChangeListener) {
    checkedListener = onCheckedChangeListener;
    return checkedChangeHandler;
  }

  public Spanned getSubtitle() {
    return subtitle;
  }

  public Object getTag() {
    return tag;
  }

  public Object getData() {
    return data;
  }

  public OnClickListener getClickListener() {
    return clickListener;
  }

  public int getStatesRes() {
    return style.getStatesRes();
  }

  public Spanned getTitle() {
    return title;
  }

  /**
   * Wide rows get the style's selected background and all others the normal one.
   */
  public int getBackgroundRes() {
    if (isWide()) {
      return style.getSelectedBackgroundRes();
    }
    return style.getNormalBackgroundRes();
  }

  /**
   * Throws NullPointerException if setView was never called, and returns null once the view has
   * been garbage collected.
   */
  public View getView() {
    return viewRef.get();
  }

  /**
   * The ordinal serves as a style index, e.g. CATEGORY gives 2, so reordering the constants
   * changes every index.
   */
  public int getStyleIndex() {
    return style.ordinal();
  }

  public boolean hasSecondaryIcon() {
    return secondaryIcon != NO_SECONDARY_ICON;
  }

  public boolean hasTertiaryIcon() {
    return tertiaryIcon != NO_SECONDARY_ICON;
  }

  public boolean hasExtraIcon() {
    return extraIcon != NO_EXTRA_ICON;
  }

  public boolean hasPrimaryIcon() {
    return primaryIcon != NO_PRIMARY_ICON;
  }

  /**
   * False for a null or zero-length subtitle.
   */
  public boolean hasSubtitle() {
    return !TextUtils.isEmpty(subtitle);
  }

  public boolean hasClickListener() {
    return clickListener != null;
  }

  public boolean isChecked() {
    return checked;
  }
}
