/*
 * Holds the title, message and button texts of an alert step and moves them between JSON, a Parcel
 * and a list-box row. parseJson checks the type tag and reads the four strings, and toJson writes
 * them back next to the base fields. The Parcel constructor reads back what writeToParcel wrote,
 * in the same order. collectInto shows one row built from the current alert, or from a blank
 * disabled alert when the current param is of another kind, and that row's label becomes an error
 * text while no OK button text is set.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannedString;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandParam;
import com.garvalio.commands.MenuSlots;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertParam extends Param implements Parcelable {
	private String title = null;
	private String message = null;
	private String okButton = null;
	private String cancelButton = null;

	public AlertParam(boolean enabled, String title, String message, String ok, String cancel) {
		super(CommandParam.ALERT, enabled);
		this.title = title;
		this.message = message;
		this.okButton = ok;
		this.cancelButton = cancel;
	}
	

	/**
	 * Null and the empty string both count as missing; parseJson turns an absent okButton key into
	 * the empty string, so either way the row shows the error label.
	 */
	public boolean hasNoOkButton() {
		return TextUtils.isEmpty(okButton);
	}

	/**
	 * Only the title from the stored JSON is used, after a space; a missing title adds nothing
	 * after it because optString yields the empty string.
	 */
	public static void appendSummary(FileOutputStream writer, int position, StringBuilder builder, List<String> children, JSONObject json) {
		builder.append(" ");
		builder.append(json.optString("title"));
	}
	public static void collectInto(ParamContext paramContext, Param currentParam, CommandParam template, ParamListView<AlertParam> listView) {
		List paramItems = new ArrayList<>();
		AlertParam existingParam = null;
		// Reusing the current alert keeps its texts in the row; any other kind is replaced by an
		// empty alert rather than cast.
		if (currentParam != null && currentParam.getKind() == ParamKind.ALERT) {
			existingParam = (AlertParam) currentParam;
		} else {
			existingParam = new AlertParam(false, null, null, null, null);
		}
		paramItems.add(existingParam.makeListBoxItem(paramContext.getContext(), true));
		listView.fillItems(paramItems, noParam, MenuSlots.CLEARS_MODE, (CommandGroup.ItemsProvider<AlertParam>) noProvider);
	}

	/**
	 * Each text key is optional and defaults to the empty string, but a missing type key throws
	 * through getString.
	 */
	public static AlertParam parseJson(JSONObject json, boolean enabled) throws JSONException {
		String type = json.getString("type");
		if (!type.equals(CommandParam.ALERT.toString())) {
			throw new JSONException("AlertParam: Type not correct " + type);
		}
		return new AlertParam(enabled, json.optString("title"), json.optString("message"), json.optString("okButton"), json.optString("cancelButton"));
	}

	private SpannedString buildTitle(Context context) {
		if (hasNoOkButton()) {
			return SpannableTextKt.errorSpanned(context.getString(ResourceIds.defineAlert));
		} else {
			return new SpannedString(context.getString(ResourceIds.editAlert)); 
		}
	}

	public void populate(Context context, ListBoxObjectItem<AlertParam> item) {
		item.setLabel(buildTitle(context));
		item.setIndent(getLabelRes(hasNoOkButton()));
	}

	public void setValues(String title, String message, String okButton, String cancelButton) {
		this.title = title;
		this.message = message;
		this.okButton = okButton;
		this.cancelButton = cancelButton;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = super.toJsonBase();
		json.put("title", title);
		json.put("message", message);
		json.put("okButton", okButton);
		json.put("cancelButton", cancelButton);
		return json;
	}

	@Override
	public boolean equals(Object obj) {
		// Two alerts are equal when their hash codes match, so equality rests on the same fields
		// hashCode mixes in, including the base class state.
		return obj != null && obj instanceof AlertParam && obj.hashCode() == hashCode(); 
	}

	@Override
	public int hashCode() {
		// Each field is folded in with the factor 31 and a null field adds 0; for example, base b
		// with only a title t gives (((b*31+t)*31)*31)*31.
		int result = super.hashCode();
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (message != null ? message.hashCode() : 0);
		result = 31 * result + (okButton != null ? okButton.hashCode() : 0);
		result = 31 * result + (cancelButton != null ? cancelButton.hashCode() : 0);
		return result;
	}


	@Override
	public ListBoxObjectItem<AlertParam> makeListBoxItem(Context context, boolean enabled) {
		return makeCustomItem(this, enabled, buildTitle(context), getLabelRes(hasNoOkButton()), ResourceIds.SHOW_ALERT_help);
	}


	@Override
	public int describeContents() { return 0; }

	public String getCancelButton() {
		return cancelButton;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Enabled goes first as one byte, then the four strings; the Parcel constructor reads them
		// in this order, so both must change together.
		dest.writeByte((byte) (getEnabled() ? 1 : 0));
		dest.writeString(this.title);
		dest.writeString(this.message);
		dest.writeString(this.okButton);
		dest.writeString(this.cancelButton);
	}

	public String getOkButton() {
		return okButton;
	}

	public String getTitle() {
		return title;
	}

	protected AlertParam(Parcel in) {
		// The enabled byte is read here, before the strings, to match the order writeToParcel
		// uses.
		super(CommandParam.ALERT, in.readByte() == 1);
		this.title = in.readString();
		this.message = in.readString();
		this.okButton = in.readString();
		this.cancelButton = in.readString();
	}

	public static final Creator<AlertParam> CREATOR = new Creator<AlertParam>() {
		@Override
		public AlertParam createFromParcel(Parcel source) {
			return new AlertParam(source);
		}

		@Override
		public AlertParam[] newArray(int size) {
			return new AlertParam[size];
		}
	};
}
