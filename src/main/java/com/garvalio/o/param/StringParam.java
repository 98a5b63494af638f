/*
 * Holds a free-text value for a command and is read only with the backup-file command type. Its
 * label, title, hint and description resource ids all come from the CommandParam type. The picker
 * row shows either the text or a grey placeholder built from the title resource. fromJson checks
 * the stored type name but builds the param with the type the caller passes in.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.garvalio.ColorIds;
import com.garvalio.common.SailUtils;
import com.garvalio.commands.CommandParam;
import com.garvalio.commands.MenuSlots;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StringParam extends Param {

    private String text;

    public StringParam(CommandParam type, boolean enabled, String text) {
        super(type, enabled);
        this.text = text;
    }

    public static void writeString(FileOutputStream os, int indent, StringBuilder lineBuilder, List<String> problems, JSONObject json){
        // Appends " STRING:" and the stored value to the caller's line; a missing "value" gives an
        // empty suffix.
        lineBuilder.append(" STRING:").append(json.optString("value"));
    }

    public static void populateList(final ParamContext context, final Param forSelection,
                                    final CommandParam type,
                                    ParamListView listView) {
        List<ListBoxObjectItem<? extends Param>> items = new ArrayList<>();

        // Only a STRING-kind selection is reused; otherwise a disabled param with null text and
        // the given type is shown, which renders as the placeholder.
        StringParam stringParam = forSelection != null && forSelection.getKind() == ParamKind.STRING ?
                (StringParam) forSelection : new StringParam(type, false, null);
        items.add(stringParam.makeListBoxItem(context.getContext(), true));
        listView.fillItems(items, noParam, MenuSlots.CLEARS_MODE, noProvider);
    }

    public static StringParam fromJson(CommandParam type, JSONObject json, boolean enabled)
            throws JSONException {
        final String typeName = json.getString("type");
        // Only the STRING_BKUP_FILE name is accepted, whatever type is passed in.
        if (!typeName.equals(CommandParam.STRING_BKUP_FILE.toString())) {
            throw new JSONException("StringParam: Type not correct " + typeName);
        }
        return new StringParam(type, enabled, json.optString("value"));
    }

    /**
     * The text is a file name, so the editor takes plain text.
     */
    public int getInputType() {
        return InputType.TYPE_CLASS_TEXT;
    }

    public int getHintResId() {
        // This and the other resource getters read their ids from the command type, not from fixed
        // resources.
        return type.getBackupGroupFile();
    }

    public String getText() {
        return text;
    }


    public void setText(String s) {
        text = s;
    }

    @Override
    public JSONObject toJson()
            throws JSONException {
        JSONObject json = toJsonBase();
        json.put("value", text);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Only the text is compared, so two params with different types but equal text are equal.
        return (o instanceof StringParam) && !SailUtils.isChanged(((StringParam) o).getText(), text);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (text != null ? text.hashCode(): 0);
        return result;
    }

    @Override
    public ListBoxObjectItem<? extends Param> makeListBoxItem(Context context, boolean enabled) {
        // Null and "" both fall back to the placeholder; both branches use the same label
        // resource.
        return !TextUtils.isEmpty(text)
                ? makeItem(enabled, buildValue(context), getLabelResId())
                : makeItem(enabled, buildPlaceholder(context), getLabelResId());
    }

    public int getLabelResId() {
        return type.getBackupGroupHelp();
    }

    public int getTitleResId() {
        return type.getFilenameHint();
    }

    public int getDescriptionResId() {
        return type.getBackupFilenameHint();
    }

    public SpannedString buildPlaceholder(Context context) {
        SpannableString placeholder = new SpannableString(context.getString(getTitleResId()));
        // The grey span covers the whole string, from 0 to its length. EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge from taking the colour.
        placeholder.setSpan(new ForegroundColorSpan(context.getResources().getColor(ColorIds.grey)),
                0, placeholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return SpannedString.valueOf(placeholder);
    }

    public SpannedString buildValue(Context context) {
        // Converts the text with toEditable and wraps the result as an immutable SpannedString.
        return SpannedString.valueOf(SpannableTextKt.toEditable(text, context));
    }


}
