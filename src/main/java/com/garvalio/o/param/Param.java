/*
 * Abstract base for every command parameter. It holds the CommandParam type and an enabled flag,
 * bases hashCode on the type, and leaves toJson, equals and the list item to subclasses. Static
 * fromJson reads "type", maps it to a ParamKind and hands the object to that kind's subclass
 * parser. The protected make*Item helpers build ListBoxObjectItem rows; they differ in the label
 * type, the data they carry and the drawable or help resource they pass. ParamListView is the view
 * side that receives those rows.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.os.Parcel;
import android.text.SpannedString;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.garvalio.DrawableIds;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandParam;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.listBox.ListBoxRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Param {
	/**
	 * Always null; passed to fillItems where no items provider is wanted.
	 */
	public final static CommandGroup.ItemsProvider<?> noProvider = null;

	public interface ParamJson {
		void writeParcel(Parcel s);

		JSONObject toJson() throws JSONException;
	}

	public interface ParamListView<U extends Param> {
		void setAdapter(ListAdapter adapter);

		void setRecycler(ListBoxRecyclerAdapter<ListBoxObjectItem<U>, ? extends RecyclerView.ViewHolder> adapter);

		void fillItems(List<ListBoxObjectItem<U>> items, Param nParam,
					   ListBoxContent.SelectionClearMode newMode, CommandGroup.ItemsProvider<U> provider);
	}

	private boolean enabled;
	protected final CommandParam type;

	public Param(final CommandParam t, final boolean enabled) {
		this.type = t;
		this.enabled = enabled;
	}

	public static final Param noParam = null;

	public void writeExtra(final JSONObject json) throws JSONException {
	}

	/**
	 * Returns null when "type" names no CommandParam, and throws JSONException when "type" is
	 * absent. Each kind is routed by its ParamKind, and STRING alone also receives the
	 * CommandParam. A kind without a case here falls through to the IllegalArgumentException.
	 */
	public static Param fromJson(final JSONObject cmd, final boolean enabled) throws JSONException {
		final String cType = cmd.getString("type");
		final CommandParam type = CommandParam.fromName(cType, null);

		if(type != null) {
			switch(type.getType()) {
				case FORM:
					return FormParam.fromJson(cmd, enabled);

				case FIELD:
					return FieldParam.fromJson(cmd, enabled);

				case MENU:
					return MenuParam.fromMenuJson(cmd, enabled);

				case PDF_REPORT:
				case STD_REPORT:
					return ReportParam.fromJson(cmd, enabled);

				case QUERY:
					return QueryParam.fromJson(cmd, enabled);

				case LAYOUT:
					return LayoutParam.fromJson(cmd, enabled);

				case GROUP_VAR:
					return GroupVarParam.fromJson(cmd, enabled);

				case EQUATION:
					return EquationParam.fromJson(cmd, enabled);

				case REPORT_FORMAT:
					return ReportFormatParam.fromJson(cmd, enabled);

				case PICTURE_CROP:
					return PictureCropParam.fromJson(cmd, enabled);

				case PICTURE_ROTATE:
					return PictureRotateParam.fromJson(cmd, enabled);

				case ASK_DELETE:
					return AskDeleteParam.parseJson(cmd, enabled);

				case INTENT:
					return IntentActionParam.fromJson(cmd, enabled);

				case COMMAND:
					return CommandsParam.fromJson(cmd, enabled);

				case PROCESS:
					return ProcessParam.fromJson(cmd, enabled);

				case SOUND:
					return SoundParam.fromJson(cmd, enabled);

				case ALERT:
					return AlertParam.parseJson(cmd, enabled);

				case STRING:
					return StringParam.fromJson(type, cmd, enabled);

				case OVERWRITE_FILE:
					return OverwriteFileParam.parseOverwrite(cmd, enabled);

				case SHOW_KBD:
					return ShowKeyboardParam.parseJson(cmd, enabled);

				case SEND_REPORT:
					return SendReportParam.fromJson(cmd, enabled);
			}

			throw new IllegalArgumentException("Param.getFromJSON missing Param Type " + type.getType());
		}
		else return null;
	}

	/**
	 * Order-sensitive fold of the element hashes, starting at 31. A null list and an empty list
	 * both give 31; a single param with hash h gives 31 * 31 + h, that is 961 + h.
	 */
	public static int hashParams(final ArrayList<Param> params) {
		int result = 31;

		if(params != null) {
			for(final Param p : params)
				result = 31 * result + p.hashCode();
		}

		return result;
	}

	/**
	 * Selected rows use the empty parameter drawable; all other rows use the background of the
	 * command type.
	 */
	protected int getLabelRes(final boolean selected) {
		return selected ? DrawableIds.param_empty : type.getBackground();
	}

	public CommandParam getType() {
		return type; }

	public ParamKind getKind() {
		return type.getType(); }

	public boolean getEnabled() {
		return enabled; }

	/**
	 * MenuParam starts its own hashCode from this value and then folds in its fields.
	 */
	@Override
	public int hashCode() {
		return type.hashCode(); }

	protected JSONObject toJsonBase() throws JSONException {
		final JSONObject base = new JSONObject();
		base.put("type", type.toString());
		return base;
	}

	public abstract JSONObject toJson() throws JSONException;

	@Override
	public abstract boolean equals(final Object o);

	/**
	 * Unlike the other helpers, this item carries the caller's data instead of this param.
	 */
	protected <T> ListBoxObjectItem<T> makeCustomItem(final T data, final boolean enable,
													  final SpannedString label,
													  final int labelRes, final int helpRes) {
		return new ListBoxObjectItem<T>(data, label, enable, getType(), labelRes, helpRes, -1);
	}

	/**
	 * The cast of this to T is unchecked, so the caller's T must be a type this param actually is.
	 * The background of the type serves as the label resource.
	 */
	protected <T> ListBoxObjectItem<T> makeItem(final boolean enable, final SpannedString label, final int helpRes) {
		return new ListBoxObjectItem<T>((T) this, label, enable, getType(), getType().getBackground(), helpRes, -1);
	}

	protected <T> ListBoxObjectItem<T> makeRangeItem(final boolean enable, final SpannedString label, final int labelRes,
													 final int helpRes) {
		return new ListBoxObjectItem<T>((T) this, label, enable, getType(), labelRes, helpRes, -1);
	}

	/**
	 * String-label variant, used by MenuParam; it passes only a help resource and no label
	 * resource.
	 */
	protected <T> ListBoxObjectItem<T> makeTextItem(final boolean enable, final String label, final int helpRes) {
		return new ListBoxObjectItem<T>((T) this, label, enable, getType(), helpRes, -1);
	}

	public void setEnabled(final boolean value) {
		enabled = value; }

	public abstract <T> ListBoxObjectItem<T> makeListBoxItem(final Context c, final boolean i);

	/**
	 * Asks the list to select the entry matching this param and returns the list's current value.
	 * A null list or a failed match gives null.
	 */
	public Param pickFrom(final ListBoxContent<Param> li) {
		if(li != null && li.selectObject(this))
			return li.getCurrentValue();

		return null;
	}

	public boolean isMultiline(){ return false; }
}
