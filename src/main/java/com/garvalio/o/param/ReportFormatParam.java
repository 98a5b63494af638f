/*
 * Wraps a report encoding choice, an EncodingType, as an RPT_FORMAT command parameter.
 * populateFormats lists a prompt row followed by one row per EncodingType value and checks the row
 * that equals the current value. toJson stores the enum name under "encodingType", and fromJson
 * parses it back with EncodingType.DEFAULT as the fallback.
 */
package com.garvalio.o.param;

import android.content.Context;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandParam;
import com.garvalio.commands.MenuSlots;
import com.garvalio.report.EncodingType;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportFormatParam extends Param {
    private EncodingType encoding = EncodingType.DEFAULT;


    public ReportFormatParam(boolean enabled, EncodingType encoding) {
        super(CommandParam.RPT_FORMAT, enabled);
        this.encoding = encoding;
    }

    public static void appendSummary(FileOutputStream outputStream, int level, StringBuilder lineText, List<String> lines, JSONObject paramJson) {
        // optString gives an empty string when the key is missing, so the summary then gains only
        // a space.
        lineText.append(" " + paramJson.optString("encodingType"));
    }

    public static void populateFormats(ParamContext context, Param currentValue, CommandParam paramNature, Param.ParamListView listBox) {

        ArrayList<ListBoxObjectItem<? extends Param>> items = new ArrayList<>();
        // Leading prompt row without a value, built from two resource strings, one grey-styled and
        // one error-styled.
        items.add(new ListBoxObjectItem(null, SpannableTextKt.greySpanned(context.getContext().getString(ResourceIds.selectFormatListValue)), SpannableTextKt.errorSpanned(context.getContext().getString(ResourceIds.selectFormatTextValue)), true, DrawableIds.listbox_states, -1, DrawableIds.delete_sm));
        for (EncodingType t : EncodingType.values()) {
            ReportFormatParam param = new ReportFormatParam(false, t);
            // Each candidate is created disabled; equals compares only the encoding, so the
            // current value's enabled flag does not affect which row is checked.
            items.add(param.makeListBoxItem(context.getContext(), param.equals(currentValue)));
        }
        listBox.fillItems(items, noParam, MenuSlots.CLEARS_MODE, noProvider);
    }

    public static ReportFormatParam fromJson(JSONObject inputJson, boolean enabled) throws JSONException {
        final String type = inputJson.getString("type");
        // parse for existing value
        if (!type.equals(CommandParam.RPT_FORMAT.toString())) {
            throw new JSONException("ReportFormatParam: Type not correct " + type);
        }
        // The key is mandatory, since getString throws when it is missing; DEFAULT is supplied to
        // parse as the fallback value.
        String  encoding = inputJson.getString("encodingType");
        EncodingType t = EncodingType.parse(encoding, EncodingType.DEFAULT);
        return new ReportFormatParam(enabled, t);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = toJsonBase();
        // Writes name(), the form that fromJson later hands back to parse.
        json.put("encodingType", encoding.name());
        return json;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other != null && other instanceof ReportFormatParam) {
            ReportFormatParam p = (ReportFormatParam) other;
            // Compares enum identity only; the enabled flag is not compared.
            if (p.getEncoding() == encoding) {
                result = true;
            }
        }
        return result;
    }

    public @Override int hashCode() {
        int result = super.hashCode();
        // A null encoding contributes 0 to the hash.
        result = result*31 + (encoding != null ? encoding.hashCode() : 0);
        return result;
    }

    @Override
    public ListBoxObjectItem<? extends Param> makeListBoxItem(Context context, boolean filterCheck) {
        return makeTextItem(filterCheck, getEncoding().getLabel(), getEncoding().getHelpRes());
    }

    public EncodingType getEncoding() {
        return encoding;
    }
}
