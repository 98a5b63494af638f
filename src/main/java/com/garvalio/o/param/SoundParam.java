/*
 * Holds a sound picked for a command as a title and a URI string. The URI is kept as text and
 * parsed only in getUri. Whether it is empty decides if the row shows the title or an error-style
 * "no sound" text. fromJson, toJson and equals all work on the two strings, and setTitleAndUri
 * replaces both at once.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.net.Uri;
import android.text.SpannedString;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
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

public class SoundParam extends Param {

    private String title;
    private String uri;

    public SoundParam(boolean enabled, String title, String uri) {
        super(CommandParam.SOUND, enabled);
        this.title = title;
        this.uri = uri;
    }

    public static void writeSound(FileOutputStream os, int indent, StringBuilder lineBuilder, List<String> problems, JSONObject json){
        // Appends the title and the URI, each after a space, to the caller's line; optString makes
        // missing keys empty.
        lineBuilder.append(" ").append(json.optString("title")).append(" ").append(json.optString("uri"));
    }

    public static void populateList(final ParamContext context, final Param forSelection, CommandParam type,
                                    ParamListView listView) {
        // Sound custom
        List<ListBoxObjectItem<? extends Param>> items = new ArrayList<>();
        // The cast is guarded by the SOUND kind check. Otherwise a disabled param with no title or
        // URI is shown, which renders as the no-sound error text.
        SoundParam soundParam = forSelection != null && forSelection.getKind() == ParamKind.SOUND ? (SoundParam)forSelection : new SoundParam(false, null, null);
        items.add(soundParam.makeListBoxItem(context.getContext(), true));
        listView.fillItems(items, noParam, MenuSlots.CLEARS_MODE, noProvider);
    }

    /**
     * The type must be exactly SOUND; title and uri default to empty strings when absent.
     */
    public static SoundParam fromJson(JSONObject json, boolean enabled)
            throws JSONException {
        final String typeName = json.getString("type");
        if (!typeName.equals(CommandParam.SOUND.toString())) {
            throw new JSONException("SoundParam: Type not correct " + typeName);
        }
        return new SoundParam(enabled,
                json.optString("title"),
                json.optString("uri"));
    }

    public void populateListItem(Context context, ListBoxObjectItem<SoundParam> i) {
        i.setLabel(getTitleText(context));
        i.setIndent(getLabelRes(!hasUri()));
    }

    /**
     * Sets both fields without changing the enabled state.
     */
    public void setTitleAndUri(String title, String uri) {
        this.title = title;
        this.uri = uri;
    }

    /***************************************************************************
     *
     * Overrides of Base Class
     *
     ***************************************************************************/

    @Override
    public JSONObject toJson()
            throws JSONException {
        JSONObject json = toJsonBase();
        // A null title or uri removes that key, and fromJson then reads it back as an empty
        // string.
        json.put("title", title);
        json.put("uri", uri);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SoundParam)) {
            return false;
        }
        SoundParam other = (SoundParam)o;
        // Two sounds are equal only when isChanged reports no difference in both the title and the
        // URI.
        return !SailUtils.isChanged(other.getTitle(), title) && !SailUtils.isChanged(other.getUriString(), uri);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public ListBoxObjectItem<? extends Param> makeListBoxItem(Context context, boolean enabled) {
        return makeRangeItem(enabled,
                getTitleText(context),
                getLabelRes(!hasUri()), ResourceIds.PLAY_SOUND_help);
    }

    /***************************************************************************
     *
     * Getters/Setters
     *
     ***************************************************************************/


    public Uri getUri() {
        // A null or empty string yields Uri.EMPTY instead of a parsed value, so callers never
        // receive null.
        return !TextUtils.isEmpty(uri) ? Uri.parse(uri) : Uri.EMPTY;
    }

    public SpannedString getTitleText(Context context) {
        // The title is shown only when a URI exists; a title without a URI still shows the
        // no-sound text.
        return hasUri()
                ? SpannedString.valueOf(title)
                : SpannableTextKt.errorSpanned(context.getString(ResourceIds.noSound));
    }

    public String getTitle() {
        return title;
    }

    public String getUriString() {
        return uri;
    }

    public boolean hasUri() {
        // Both null and "" count as no URI.
        return !TextUtils.isEmpty(uri);
    }
}
