/*
 * Wraps a picture crop choice, a BitmapCallback value, as a PIC_CROP command parameter stored
 * under the JSON key "cropType". fromJson rebuilds it from saved JSON, and appendSummary renders
 * it into a summary line. populateCropChoices fills a list view with every BitmapCallback value
 * through the inherited populateChoices.
 */
package com.garvalio.o.param;

import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandParam;

import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureCropParam extends ListParam<BitmapCallback, PictureCropParam> {

    public PictureCropParam(boolean enabled, BitmapCallback value) {
        super(CommandParam.PIC_CROP, enabled, "cropType", "PICTURE CROP", value);
    }

    public static void appendSummary(FileOutputStream outputStream, int level, StringBuilder lineText, List<String> lines, JSONObject paramJson) {
        // Only lineText is touched; optString yields an empty string when "cropType" is absent, so
        // the line then gains just a space.
        lineText.append(" "+paramJson.optString("cropType"));
    }

    public static void populateCropChoices(ParamContext context,  Param currentValue, CommandParam paramNature, Param.ParamListView listView) {
        populateChoices(BitmapCallback.values(), context, context.getString(ResourceIds.selectCrop),currentValue, listView);
    }

    public static PictureCropParam fromJson(JSONObject inputJson, boolean enabled) throws JSONException {
        final String type = inputJson.getString("type");
        // parse for existing value
        if (!type.equals(CommandParam.PIC_CROP.toString())) {
            throw new JSONException("PictureCropParam: Type not correct " + type);
        }
        String cropType = inputJson.getString("cropType");
        // FIT_INSIDE is passed as the fallback for a crop string that matches no BitmapCallback
        // value.
        BitmapCallback bitmapCallback = BitmapCallback.fromValue(cropType,BitmapCallback.FIT_INSIDE);
        return new PictureCropParam(enabled, bitmapCallback);
    }



}
