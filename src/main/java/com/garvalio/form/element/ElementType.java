/*
 * Describes the five kinds of static form element, each with a title string resource, a key stored
 * with the form and a help resource, and resolves a type back from either that key or its enum
 * name. create turns a type, together with the database item, data set and controller, into the
 * matching view class and attaches that view to the renderer's layout before handing it back as a
 * form item.
 */
package com.garvalio.form.element;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.form.items.FormItem;

public enum ElementType {

	LABEL(ResourceIds.LABEL, "label", ResourceIds.help_LABEL),
	PARAGRAPH(ResourceIds.PARAGRAPH, "paragraph", ResourceIds.help_PARAGRAPH),
	IMAGE(ResourceIds.IMAGE, "bgImage", ResourceIds.help_IMAGE),
	BOX(ResourceIds.BOX, "drawBox", ResourceIds.help_BOX),
	LINE(ResourceIds.LINE, "drawLine", ResourceIds.help_LINE);

	private final int titleResId;
	private final String key;
	private final int helpResId;

	private ElementType(int titleResId, String key, int helpResId) {
		this.titleResId = titleResId;
		this.key = key;
		this.helpResId = helpResId;
	}

	public int getHelpResId() {
		return helpResId;
	}
	public String getKey() {
		return key;
	}

	public String getTitle(Context ctx) {
		return ctx.getString(titleResId);
	}


	/**
	 * Matches on the stored key, not the enum name, so "bgImage" yields IMAGE; a null or unknown
	 * key falls through to defaultValue.
	 */
	public static ElementType fromKey(String key, ElementType defaultValue) {
		ElementType[] types = ElementType.values();
		for (ElementType t : types) {
			if (t.getKey().equals(key))
				return t;
		}
		return defaultValue;
	}
	/**
	 * Matches the exact, case-sensitive constant name: "LINE" gives LINE, while "line" gives
	 * defaultValue through the caught exception; null or "" return defaultValue before valueOf is
	 * called.
	 */
	public static ElementType fromName(String name, ElementType defaultValue) {
		try {
			if (TextUtils.isEmpty(name))
				return defaultValue;
			return ElementType.valueOf(name);
		}
		catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	/**
	 * Every constant has its own branch that builds its view class and calls attachLayout with the
	 * renderer before the view is returned.
	 */
	public FormItem create(GroupContext groupContext, FormController controller, FormDbItem dbItem, FormDataSet dataSet, FormRenderer renderer) {
		FormItemView view = null;
		ElementType type = this;
		switch (type) {
			case BOX:
				view = new BoxItemView(groupContext, controller, dbItem, dataSet);
				((BoxItemView)view).attachLayout(renderer);
				break;
			case IMAGE:
				view = new PictureItemView(groupContext, controller, dbItem, dataSet);
				((PictureItemView)view).attachLayout(renderer);
				break;
			case LABEL:
				view = new LabelItemView(groupContext, controller, dbItem, dataSet);
				((LabelItemView)view).attachLayout(renderer);
				break;
			case LINE:
				view = new LineItemView(groupContext, controller, dbItem, dataSet);
				((LineItemView)view).attachLayout(renderer);
				break;
			case PARAGRAPH:
				view = new ParagraphItemView(groupContext, controller, dbItem, dataSet);
				((ParagraphItemView)view).attachLayout(renderer);
				break;
		}
		return view;
	}
}
