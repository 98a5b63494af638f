/*
 * Models one row of the grouped list; its constructors set different mixes of title, shared
 * AccessCheck, entry count, detail text and SelectState. bindView fills an inflated row: an
 * optional group header with a chevron, a help button, a check-mark icon chosen by SelectState,
 * the main text, and a second line taken from progress, detail text, key and prefix, or entry
 * count. The AccessCheck object is shared with the other items of a group, so toggleExpanded on
 * one item changes what isExpanded returns for all of them.
 */
package com.garvalio.grouplist;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvalio.ColorIds;
import com.garvalio.DrawableIds;
import com.garvalio.ViewIds;
import com.garvalio.commands.CommandParam;
import com.garvalio.o.param.Param;
import com.garvalio.common.FormField;
import com.garvalio.common.HelpButton;
import com.garvalio.data.FormAccess;
import com.garvalio.views.listBox.ListBoxObjectItem;

import rx.Observable;

public class GroupListItem extends ListBoxObjectItem<Object> {
	private String title;
	/**
	 * Null means the item has no toggle and isExpanded reports true.
	 */
	private AccessCheck expandState;
	private FormAccess source;

	private String key;
	private String sourceName;

	private SelectState checkState;
	/**
	 * Set by the adapter to the item's index and used as its stable id.
	 */
	private long position;
	private String subLabel2;
	/**
	 * Sentinels read by bindView: -2 hides the second line, -1 shows the key or prefix, and 0 or
	 * more shows an entry count.
	 */
	private int entryCount;

	/**
	 * -1 means no detail resource.
	 */
	private int detailResId = -1;
	private Spanned detailText;
	private boolean detailHighlighted;

	private int backgroundRes2 = DrawableIds.form_category_background;

	private String prefix;

	/**
	 * -1 hides the progress bar; 0 or more shows it with entryCount as its maximum.
	 */
	private int progress = -1;
	private boolean showKey;
	protected boolean centerTitle;

	private boolean enabled = true;

	private View.OnClickListener itemClickListener;

	public GroupListItem(String title, AccessCheck accessCheck, SpannedString label, SpannedString subLabel, Object tag,
						 int itemIndent, int iconRes) {
		super(tag, label, subLabel, false, itemIndent, -1, iconRes);
		this.title = title;
		this.expandState = accessCheck;
		this.entryCount = -2;
		// ICON is chosen when iconRes > -1, but bindView shows the icon only when getIconRes() is
		// above 0.
		this.checkState = iconRes > -1 ? SelectState.ICON : SelectState.NONE;
	}

	public GroupListItem(FormField field, String title, int backgroundRes, SpannedString label, boolean centerTitle) {
		super(field, title, backgroundRes, label, centerTitle, -1, -1, -1);
		this.backgroundRes2 = backgroundRes;
		this.title = title;
		this.centerTitle = centerTitle;
		this.entryCount = -2;
		this.checkState = SelectState.NONE;
	}

	public GroupListItem(AccessCheck accessCheck, String title, String sublabel, int detailRes, int itemIndent, Object tag) {
		super(tag, sublabel, false, -1, itemIndent, -1);
		this.title = title;
		this.expandState = accessCheck;
		this.entryCount = -2;
		this.detailResId = detailRes;
		this.checkState = SelectState.NONE;
	}

	public GroupListItem(String title, int backgroundRes, String sublabel, int detailRes, int itemIndent, Object tag) {
		super(tag, sublabel, false, -1, itemIndent, -1);
		this.title = title;
		this.backgroundRes2 = backgroundRes;
		this.entryCount = -2;
		this.detailResId = detailRes;
		this.checkState = SelectState.NONE;
	}

	public GroupListItem(FormField field, String prefix, SelectState checkState, boolean showKey) {
		super((Param)null, field.getLabel(), false, -1, -1, -1);
		this.title = null;
		this.subLabel2 = field.getKey();
		this.prefix = prefix;
		// -1 makes bindView show the field key held in subLabel2, optionally after the prefix.
		this.entryCount = -1;
		this.sourceName = field.getHint();
		this.checkState = checkState;
		this.showKey = showKey;
	}

	public GroupListItem(String title, AccessCheck accessCheck, String label, int entryCount, Param param, CommandParam action, SelectState checkState, int itemIndent) {
		super(param, label, false, action, -1, itemIndent);
		this.title = title;
		this.expandState = accessCheck;
		this.key = null;
		this.entryCount = entryCount;
		this.sourceName = null;
		this.checkState = checkState;
	}

	public GroupListItem(FormAccess source, String accessCheck, AccessCheck access, String label,
						 String sourceName, int entryCount, SelectState checkState, int itemIndent) {
		super((Param)null, label, false, -1, -1 , itemIndent);
		this.source = source;
		this.title = accessCheck;
		this.expandState = access;
		this.key = sourceName;
		this.entryCount = entryCount;
		// source must not be null because its group's name is read directly.
		this.sourceName = source.groupAccess.name;
		this.checkState = checkState;
	}

	public GroupListItem(FormAccess source, String label, String key, int entryCount,
						 SelectState checkState, int itemIndent) {
		super((Param)null, label, false, -1, -1 , itemIndent);
		this.source = source;
		this.title = null;
		// With no expand state, this item never shows a chevron and counts as expanded.
		this.expandState = null;
		this.key = key;
		this.entryCount = entryCount;
		this.sourceName = source.groupAccess.name;
		this.checkState = checkState;
	}

	public GroupListItem(String label, String id, SelectState checkState) {
		super((Param)null, label, false, -1, -1, -1);
		this.title = null;
		this.key = null;
		this.entryCount = -2;
		this.sourceName = id;
		this.checkState = checkState;
	}

	void setPosition(long position) {
		this.position = position;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void resetProgress() {
		this.progress = -1;
	}

	public void setCheckState(SelectState state) {
		this.checkState = state;
	}

	public SelectState getCheckState() {
		return checkState;
	}

	public String getKey() {
		return key;
	}

	public FormAccess getSource() { return source; }

	AccessCheck getExpandState() { return expandState; }

	public String getSourceName() {
		return sourceName;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getSubLabel2() {
		return subLabel2;
	}

	public void setDetailText(String detailHintText) {
		// Explicit detail text takes precedence over detailResId in getDetailText.
		this.detailText = new SpannableString(detailHintText);
		this.detailHighlighted = false;
	}

	public void setDetailTextHighlighted(String detailHintText) {
		this.detailText = new SpannableString(detailHintText);
		this.detailHighlighted = true;
	}

	private int getChevronResId() {
		return isExpanded() ? DrawableIds.ic_chevron_up : DrawableIds.ic_chevron_down;
	}

	private boolean isCentered() {
		return centerTitle;
	}

	public boolean isExpanded() {
		return expandState == null || expandState.isEnabled();
	}

	Observable<Boolean> requestToggle(Context context, final String key) {
		// The adapter flips the state only when the returned Observable emits true.
		return expandState.check(context, key);
	}

	public void toggleExpanded(ImageView groupShowHide) {
		// Flips the state shared by the whole group; the adapter must recount its rows afterwards.
		expandState.setEnabled(! expandState.isEnabled());
		groupShowHide.setImageResource(getChevronResId());
	}

	@Override
	public SpannedString getSubLabel() {
		// Falls back to the label when no sublabel was given.
		SpannedString subLabel = super.getSubLabel();
		if (subLabel == null) {
			return getLabel();
		} else {
			return subLabel;
		}
	}
	long getPosition() {
		return position;
	}

	private Boolean hasToggle() {return expandState != null; }

	public void bindView(final Context context, View convertView, Object tag,
						 View.OnClickListener childToggleClickListener,
						 View.OnClickListener groupToggleClickListener) {
		if (tag != null) {
			convertView.setTag(tag);
		}
		// The item's own listener takes precedence over the listener passed in by the adapter.
		if (this.itemClickListener != null) {
			convertView.setOnClickListener(this.itemClickListener);
		}
		else if (childToggleClickListener != null) {
			convertView.setOnClickListener(childToggleClickListener);
		}

		ViewGroup groupContainer = convertView.findViewById(ViewIds.groupContainer);
		TextView groupName = groupContainer.findViewById(ViewIds.groupName);
		ImageView groupShowHide = groupContainer.findViewById(ViewIds.groupShowHide);
		// The header is shown only for titled items; its tag is this item, which the adapter's
		// toggle listener reads back.
		if (title != null) {
			groupContainer.setTag(this);
			groupContainer.setOnClickListener(groupToggleClickListener);
			groupContainer.setVisibility(android.view.View.VISIBLE);
			groupContainer.setBackgroundResource(backgroundRes2);

			if (hasToggle()) {
				groupShowHide.setVisibility(android.view.View.VISIBLE);
				groupShowHide.setBackgroundResource(backgroundRes2);
				groupShowHide.setImageResource(getChevronResId());
			} else {
				groupShowHide.setVisibility(android.view.View.GONE);
			}
			groupName.setText(title);
			groupName.setBackgroundResource(backgroundRes2);
			if (isCentered()) {
				groupName.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		} else {
			groupContainer.setOnClickListener(null);
			groupContainer.setVisibility(android.view.View.GONE);
		}

		int helpRes = this.getHelpRes();
		HelpButton helpButton = convertView.findViewById(ViewIds.help);
		if (helpRes != -1) {
			helpButton.setVisibility(View.VISIBLE);
			helpButton.setHelp(helpRes);
		} else {
			helpButton.setVisibility(View.GONE);
		}
		android.widget.ImageView imageView = convertView.findViewById(ViewIds.check_mark);
		// NONE hides the mark, OFF, ON and FAVORITE pick a fixed drawable, and ICON uses the
		// item's own icon.
		switch (checkState) {
		case NONE:
			imageView.setVisibility(android.view.View.GONE);
			break;
		case OFF:
			imageView.setVisibility(android.view.View.VISIBLE);
			imageView.setImageResource(DrawableIds.checkmark_blank);
			break;
		case ON:
			imageView.setVisibility(android.view.View.VISIBLE);
			imageView.setImageResource(DrawableIds.checkmark);
			break;
		case FAVORITE:
			imageView.setVisibility(android.view.View.VISIBLE);
			imageView.setImageResource(DrawableIds.ic_favorite);
			break;
		case ICON: {
			int iconRes = getIconRes();
			if (iconRes > 0) {
				imageView.setVisibility(android.view.View.VISIBLE);
				imageView.setImageResource(iconRes);
			} else {
				imageView.setVisibility(android.view.View.GONE);
			}
		}
			break;
		}
		((TextView) convertView.findViewById(ViewIds.list_view_text1)).setText(getDisplayText());
		if (this.isEnabled()) {
			((TextView) convertView.findViewById(ViewIds.list_view_text1)).setTextColor(context.getResources().getColor(ColorIds.darkblue));
		} else {
			((TextView) convertView.findViewById(ViewIds.list_view_text1)).setTextColor(context.getResources().getColor(ColorIds.grey));
		}
		convertView.setEnabled(this.isEnabled());
		if (this.isChecked()) {
			convertView.findViewById(ViewIds.list_view_text1).setBackgroundResource(ColorIds.listbox_selected_background);
		} else {
			convertView.findViewById(ViewIds.list_view_text1).setBackgroundResource(0);
		}
		ProgressBar progressBar = convertView.findViewById(ViewIds.progressBar);
		// Progress mode replaces the second text line; the bar's maximum is entryCount, so
		// progress counts entries done.
		if (progress >= 0) {
			progressBar.setVisibility(android.view.View.VISIBLE);
			TextView textView = convertView.findViewById(ViewIds.list_view_text2);
			textView.setVisibility(android.view.View.GONE);
			progressBar.setMax(entryCount);
			progressBar.setProgress(progress);
		} else {
			progressBar.setVisibility(android.view.View.GONE);
			TextView textView = convertView.findViewById(ViewIds.list_view_text2);
			Spanned detailText = getDetailText(context);
			// Priority for the second line: detail text first, then the entryCount sentinels.
			if (! TextUtils.isEmpty(detailText)) {
				textView.setVisibility(android.view.View.VISIBLE);
				textView.setText(detailText);
				if (detailHighlighted) {
					textView.setTextColor(Color.RED);
				} else {
					textView.setTextColor(Color.DKGRAY);
				}
			} else {
				if (entryCount == -2) {
					textView.setVisibility(android.view.View.GONE);
				} else if (entryCount == -1) {
					// Show the key only when it differs from the displayed label text
					if (TextUtils.isEmpty(prefix)) {
						// TextUtils.equals compares characters, so a key "email" under the label
						// "email" hides the line, while the label "E-mail" shows "(email)".
						if (! TextUtils.equals(subLabel2, this.getSubLabel())) {
							textView.setVisibility(android.view.View.VISIBLE);
							textView.setText("(" + subLabel2 + ")");
						} else {
							textView.setVisibility(android.view.View.GONE);
						}
					} else {
						textView.setVisibility(android.view.View.VISIBLE);
						if (! TextUtils.equals(subLabel2, this.getSubLabel())) {
							// Example: prefix "Req" with a key that differs from the label gives
							// "Req (email)"; with a matching key only "Req" is shown.
							textView.setText(prefix + " (" + subLabel2 + ")");
						} else {
							textView.setText(prefix);
						}
					}
				} else {
					textView.setVisibility(android.view.View.VISIBLE);
					// Example: 0 gives "No Entries", 1 gives "1 Entry", and 5 gives "5 Entries".
					if (entryCount == 0) {
						textView.setText("No Entries");
					} else if (entryCount == 1) {
						textView.setText("1 Entry");
					} else {
						textView.setText(entryCount + " Entries");
					}
				}
			}
		}

		ViewGroup constraintLayout = (ViewGroup) convertView.findViewById(ViewIds.row_container);
		applyGroupHeight(constraintLayout);
	}

	private void applyGroupHeight(ViewGroup textBox) {
		// A collapsed item gets a row_container height of 0, so its row takes no space while the
		// header stays outside it.
		if (isExpanded()) {
			textBox.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			textBox.getLayoutParams().height = 0;
		}
	}

	public void incrementProgress() {
		// Only the field changes; the bar shows the new value after the next bindView.
		progress++;
	}

	private CharSequence getDisplayText() {
		// showKey prefixes the shown text with "KEY: ".
		if (showKey) {
			return "KEY: " + getSubLabel();
		} else {
			return getSubLabel();
		}
	}

	private Spanned getDetailText(Context context) {
		if (! TextUtils.isEmpty(this.detailText)) {
			return detailText;
		} else if (detailResId != -1) {
			// The resource string is parsed as HTML, so its markup becomes styled text.
			String hintText = context.getString(detailResId);
			return Html.fromHtml(hintText);
		} else {
			return null;
		}
	}

}
