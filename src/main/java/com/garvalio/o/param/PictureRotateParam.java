/*
 * Holds a picture rotation setting as an integer orientation under the PIC_ROTATE type.
 * populateRotationChoices builds a list with a prompt row and one row per supported orientation.
 * Each row comes from makeChoiceItem, using a throwaway disabled instance that is checked when it
 * equals the current value. toJson and fromJson round-trip the orientation through the
 * "orientation" key. The label and help lookups map the same four values, -2, -1, 270 and 90, to
 * string resources.
 */
package com.garvalio.o.param;

import android.content.Context;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandParam;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureRotateParam extends Param {
    private final int orientation;


    public PictureRotateParam(boolean enabled, int orientation) {
        super(CommandParam.PIC_ROTATE,enabled);
        this.orientation = orientation;
    }

    public static void  appendSummary(FileOutputStream outputStream, int level, StringBuilder lineText, List<String> lines, JSONObject paramJson) {
        lineText.append(" Orientation "+ paramJson.optInt("orientation"));
    }

    public static void populateRotationChoices(ParamContext context,  Param currentValue, CommandParam paramNature, Param.ParamListView listBox) {
        ArrayList<ListBoxObjectItem<? extends Param>> items = new ArrayList<>();
        // The row has a null value and error-styled prompt text, and it is added first so it heads
        // the choices.
        items.add(new ListBoxObjectItem(null, null, SpannableTextKt.errorSpanned(context.getContext().getString(ResourceIds.selectRotateTextValue)), true, DrawableIds.listbox_states, -1, DrawableIds.delete_sm));
        // -2 keeps the picture as it is, -1 determines the rotation, 270 and 90 rotate left and right
        items.add(makeChoiceItem(context.getContext(), -2, currentValue));
        items.add(makeChoiceItem(context.getContext(), -1, currentValue));
        items.add(makeChoiceItem(context.getContext(), 270, currentValue));
        items.add(makeChoiceItem(context.getContext(), 90, currentValue));
        listBox.fillItems(items, noParam, ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST, noProvider);
    }

    public static PictureRotateParam fromJson(JSONObject inputJson, boolean enabled) throws JSONException {
        final String type = inputJson.getString("type");
        // parse for existing value
        if (!type.equals(CommandParam.PIC_ROTATE.toString())) {
            throw new JSONException("PictureRotateParam: Type not correct "+ type);
        }
        // Any integer is accepted here, but only -2, -1, 90 and 270 can later be shown, because
        // getOrientationLabel and getHelpResource throw IllegalStateException for anything else.
        int cropType = inputJson.getInt("orientation");
        return new PictureRotateParam(enabled, cropType);
    }

    private int getHelpResource() {
        switch (getOrientation()) {
            case -2 : return ResourceIds.dontRotateHelp;
            case -1: return ResourceIds.determineRotationHelp;
            case 90: return ResourceIds.rotateRightHelp;
            case 270: return ResourceIds.rotateLeftHelp;
            default:
                throw new IllegalStateException("PictureRotateParam.getOrientationHelpRes invalid = "+getOrientation());
        }
    }
    private String getOrientationLabel(Context context) {
        switch (getOrientation()) {
            case -2 : return context.getString(ResourceIds.dontRotate);
            case -1: return context.getString(ResourceIds.determineRotation);
            case 90: return context.getString(ResourceIds.rotateRight);
            case 270: return context.getString(ResourceIds.rotateLeft);
            default:
                throw new IllegalStateException("PictureRotateParam.getOrientation invalid = "+getOrientation());
        }
    }

    private static ListBoxObjectItem<? extends Param> makeChoiceItem(Context context, int orientation, Param currentValue) {
        // The instance is disabled because it only serves as a choice. equals ignores the enabled
        // flag, so a current value with orientation 90 checks the 90 row whether or not it is
        // enabled.
        PictureRotateParam c = new PictureRotateParam(false,orientation);
        return c.makeListBoxItem(context, c.equals(currentValue));
    }

    public @Override JSONObject toJson() throws JSONException {
        JSONObject json = toJsonBase();
        json.put("orientation", orientation);

        return json;
    }

    public @Override boolean equals(Object other) {
        boolean result = false;
        // Only the orientation decides equality; the enabled flag and the type are not compared.
        if (other != null && other instanceof PictureRotateParam) {
            PictureRotateParam p = (PictureRotateParam) other;
            if (p.getOrientation() == orientation) {
                result = true;
            }
        }
        return result;
    }

    public @Override int hashCode() {
        int result = super.hashCode();
        // Folds the orientation into the base hash, so 90 and 270 on the same base give results
        // that differ by 180.
        result = result*31 + orientation;
        return result;
    }

    @Override
    public ListBoxObjectItem<? extends Param> makeListBoxItem(Context context, boolean filterCheck) {
        // Throws IllegalStateException, through the label lookup, for an orientation outside the
        // four supported values.
        return makeTextItem(filterCheck, getOrientationLabel(context), getHelpResource());
    }

    public int getOrientation() {
        return orientation;
    }
}
