/*
 * Holds the placement and look of one form item on a page: its bounds, page number, a bit set of
 * flags, background color, prompt scale, and prompt text and prompt color kept in a FieldBinder
 * array. Items come from a database item with defaults or from JSON with coordinates scaled or
 * divided by a factor, and can be refreshed from an Intent or a Cursor. saveToIntent, toJson and
 * toJsonScaled write them back out. When saving to JSON, the item's bottom edge picks a page from
 * an array of page rectangles and the bounds are made relative to that page. Most setters take and
 * return a "changed" flag so calls can be chained.
 */
package com.garvalio.form.layout;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.garvalio.DrawableIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.items.FormItem;
import com.garvalio.layout.property.FieldBinder;
import com.garvalio.layout.property.LayoutValueKey;
import com.garvalio.pdf.PdfStyle;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutItem {

    public static final int DEFAULT_PROMPT_COLOR = Color.rgb(4, 27, 188);
    public static final int DEFAULT_BACKGROUND_COLOR = Color.rgb(213, 213, 213);
    public static final int TRANSPARENT_COLOR = Color.argb(0, 255, 255, 255);

    public static final int DEFAULT_OUTLINE_COLOR = Color.rgb(4, 27, 188);

    /**
     * Maps each display state to a state drawable; a state with no case here leaves the current
     * background unchanged.
     */
    public static void setItemBackground(View container, FormItem.VisibilityState displayState) {

        //Set the container background color based on the display state


        switch (displayState) {
            case NORMAL:
                container.setBackgroundResource(DrawableIds.form_item_states);
                break;
            case ERROR:
                container.setBackgroundResource(DrawableIds.form_item_error_states);
                break;
            case DISABLED:
                container.setBackgroundResource(DrawableIds.form_item_disabled);
                break;
            case ERROR_DISABLED:
                container.setBackgroundResource(DrawableIds.form_item_error_disabled);
                break;
        }
    }

    /**
     * Prompt text and prompt color are stored here and read or written only through
     * LayoutValueKey, not as plain fields.
     */
    private FieldBinder<?>[] fieldValues;

    /**
     * bounds is created once and later filled in place by setBounds, so the Rect from getBounds
     * stays the item's live bounds. Flags start at 0 here, so no flag is set until
     * applyDefaultFlags or loadFlags runs.
     */
    public LayoutItem() {
        Rect rectangle = new Rect();
        bounds = new Rect();
        promptScale = 1.0;
        backgroundColor = DEFAULT_BACKGROUND_COLOR;
        fieldValues = LayoutValueKey.createDefaultValues();
    }

    /**
     * All four values are read before any is written, so a missing or non-numeric key leaves the
     * JSON unchanged. Width and height are only scaled while x and y are also shifted: x=10,
     * pageScale=2, xOffset=5 gives x=25, and w=10 becomes 20.
     */
    public static void offsetAndScale(JSONObject jsonItem, double xOffset, double yOffset, double pageScale) {
        try {
            double x = jsonItem.getDouble("x") * pageScale;
            double y = jsonItem.getDouble("y") * pageScale;
            double w = jsonItem.getDouble("w") * pageScale;
            double h = jsonItem.getDouble("h") * pageScale;

            jsonItem.put("x", x + xOffset);
            jsonItem.put("y", y + yOffset);
            jsonItem.put("w", w);
            jsonItem.put("h", h);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first page whose vertical span strictly contains the item's bottom edge, or -1.
     * With pages spanning 0–1000 and 1000–2000, a bottom of 1000 matches neither because both
     * tests are strict. An empty array also gives -1.
     */
    private static int findPageIndex(Rect itemBounds, Rect[] bounds) {

        for (int i = 0; i < bounds.length; i++) {
            int bot = itemBounds.bottom;
            if ((bot > bounds[i].top) && (bot < bounds[i].bottom)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Makes the bounds relative to the page and clamps top and left at 0 while keeping the
     * original width and height, so an item starting above or left of the page is moved rather
     * than shrunk. Right and bottom are not limited to the page. For example, top 950 and height
     * 100 on a page whose top is 1000 give top 0 and bottom 100.
     */
    private static Rect clipToPage(Rect bounds, Rect pageBounds) {
        int top = bounds.top - pageBounds.top;
        if (top < 0) {
            top = 0;
        }
        int bot = top + bounds.height();

        int left = bounds.left - pageBounds.left;
        if (left < 0) {
            left = 0;
        }
        int right = left + bounds.width();
        return new Rect(left, top, right, bot);
    }

    /**
     * Passing isSingleLine() after applyDefaultFlags keeps the default SINGLE_LINE bit (off)
     * rather than changing it. pageNum stays 0.
     */
    public static LayoutItem create(FormDbItem source, int left, int top, int width, int height) {
        LayoutItem retVal = new LayoutItem();
        retVal.applyDefaultFlags();

        retVal.setPromptColor(DEFAULT_PROMPT_COLOR, false);
        retVal.setBackgroundColor(DEFAULT_BACKGROUND_COLOR, false);
        retVal.setPrompt(source.getDisplayName());
        retVal.setPromptScale(1.0, false);
        retVal.setBounds(left, top, left + width, top + height, retVal.isSingleLine());

        return retVal;
    }

    /**
     * performAction fills tempRect with the item's measured size. The item is then centered
     * horizontally in width and vertically in the page height. For example, width 800 and a
     * measured width of 600 give left = 100.
     */
    public static LayoutItem createCentered(Context context, int width, FormItem formItem, FormRenderer renderer) {
        Rect tempRect = new Rect();
        formItem.performAction(context, width, tempRect, renderer, formItem.getDisplayName(), null);

        int newHeight = tempRect.height();
        int newWidth = tempRect.width();

        int pageHeight = renderer.isEnabled() ? renderer.getScreenHeight() : renderer.getScreenWidth(); //use either screenHeight or screenWidth as pageHeight

        int left = (width - newWidth) / 2;
        int top = (pageHeight - newHeight) / 2;

        tempRect.set(left, top, left + newWidth, top + newHeight);
        return create(formItem.getFormDbItem(), tempRect.left, tempRect.top, tempRect.width(), tempRect.height());
    }

    /**
     * Scales the right edge x + w. For example, x=10, w=30 and pageScale=2 give 80. Throws
     * JSONException if either key is missing.
     */
    public static double scaleRight(JSONObject jsonItem, double pageScale) throws JSONException {
        return pageScale * (jsonItem.getDouble("x") + jsonItem.getDouble("w"));
    }

    public static double scaleX(JSONObject jsonItem, double scale) throws JSONException {

        return scale * jsonItem.getDouble("x");
    }

    /**
     * Reverses a scale by dividing by augmentScale and truncating toward zero, then shifts only x
     * and y. For example, x=50, augmentScale=2 and xOffset=10 give 35. pageNum is required and
     * getInt throws without it, while the look keys fall back to defaults. Flags are loaded before
     * setBounds so that the SINGLE_LINE value read from JSON is kept.
     */
    public static LayoutItem fromJsonScaled(JSONObject jsonItem, int xOffset, int yOffset, double augmentScale) throws JSONException {
        if (jsonItem == null) {
            return null;
        }

        int x = (int) (jsonItem.getDouble("x") / augmentScale) + xOffset;
        int y = (int) (jsonItem.getDouble("y") / augmentScale) + yOffset;
        int w = (int) (jsonItem.getDouble("w") / augmentScale );
        int h = (int) (jsonItem.getDouble("h") / augmentScale);

        LayoutItem retVal = new LayoutItem();
        retVal.setPageNum(jsonItem.getInt("pageNum"));
        retVal.loadFlags(jsonItem);

        retVal.setPromptColor(jsonItem.optInt("promptColor", DEFAULT_PROMPT_COLOR), false);
        retVal.setBackgroundColor(jsonItem.optInt("backgroundColor", DEFAULT_BACKGROUND_COLOR), false);
        retVal.setPrompt(jsonItem.optString("prompt"));
        retVal.setPromptScale(jsonItem.optDouble("promptScale", 1.0), false);

        retVal.setBounds(x, y, x + w, y + h, retVal.isSingleLine());

        return retVal;
    }

    /**
     * Unlike fromJsonScaled, this multiplies by the scale, adds no offsets and leaves pageNum at
     * 0.
     */
    public static LayoutItem fromJsonAtScale(JSONObject jsonItem, int fixedHeight, double augmentScale) throws JSONException {
        if (jsonItem == null) {
            return null;
        }

        int x = (int) (jsonItem.getDouble("x") * augmentScale);
        int y = (int) (jsonItem.getDouble("y") * augmentScale);
        int w = (int) (jsonItem.getDouble("w") * augmentScale);
        int h = (int) (jsonItem.getDouble("h") * augmentScale);

        LayoutItem retVal = new LayoutItem();
        retVal.loadFlags(jsonItem);

        retVal.setPromptColor(jsonItem.optInt("promptColor", DEFAULT_PROMPT_COLOR), false);
        retVal.setBackgroundColor(jsonItem.optInt("backgroundColor", DEFAULT_BACKGROUND_COLOR), false);
        retVal.setPrompt(jsonItem.optString("prompt"));
        retVal.setPromptScale(jsonItem.optDouble("promptScale", 1.0), false);


        // Single-line items at any scale other than exactly 1.0 take fixedHeight in place of the
        // scaled height. For example, h=20, scale 1.5 and fixedHeight 40 give 40.
        if ((retVal.isSingleLine()) && (augmentScale != 1.0)) {
                  h = fixedHeight;
        }

        retVal.setBounds(x, y, x + w, y + h, retVal.isSingleLine());

        return retVal;
    }

    private Rect bounds;
    /**
     * A bit set of ItemFlag masks, one bit for each flag.
     */
    private int flags;
    private int backgroundColor;
    /**
     * An index into the page-bounds array, set by fromJsonScaled and by toJson or toJsonScaled
     * when they choose a page.
     */
    private int pageNum;
    private double promptScale;
    /**
     * Only suppressPrompt sets this flag, and no code here clears it.
     */
    private boolean promptSuppressed;

    public boolean isPromptSuppressed() {
        // An empty or null prompt also counts as suppressed, which makes getScaledHeight return 0.
        return promptSuppressed || TextUtils.isEmpty(getPrompt());
    }

    private boolean hasFlag(ItemFlag flag) {
        return flag.isSet(flags);
    }

    public boolean isHidden() {
        return hasFlag(ItemFlag.HIDE);
    }

    /**
     * Replaces every bit. changed is never reset: it stays true if passed true and becomes true
     * when the bits differ.
     */
    private boolean setFlags(int newFlags, boolean changed) {
        if (newFlags != flags) {
            changed = true;
        }
        flags = newFlags;
        return changed;
    }

    private void applyDefaultFlags() {
        // Starts from 0 and applies each default. SHOW_OUTLINE is the only flag whose default is
        // true, so the result is 1.
        flags = 0;
        for (ItemFlag flag : ItemFlag.values()) {
            flags = flag.applyDefault(flags);
        }

    }

    private boolean setFlag(ItemFlag flag, boolean value) {
        // Reports whether the bit actually flipped, not its new value. setFlag(HIDE, true) on an
        // already hidden item returns false.
        boolean theChange = hasFlag(flag) != value;
        flags = flag.withValue(value, flags);
        return theChange;
    }

    private void loadFlags(JSONObject jsonItem) {
        // Keys missing from the JSON take their default value, so JSON with no flag keys also
        // gives flags = 1.
        flags = 0;
        for (ItemFlag flag : ItemFlag.values()) {
            flags = flag.applyFromJson(jsonItem, flags);
        }

    }

    private void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    private boolean setSingleLineChanged(boolean value, boolean changed) {

        if (setFlag(ItemFlag.SINGLE_LINE, value)) {
            changed = true;
        }
        return changed;
    }

    public boolean isAutoExpand() {
        return hasFlag(ItemFlag.AUTO_EXPAND);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPromptColor() {
        return LayoutValueKey.PROMPT_TEXT_COLOR.getIntValue(fieldValues);
    }

    public boolean isPageBreak() {
        return hasFlag(ItemFlag.PAGE_BREAK);
    }

    /**
     * Only keys present in the intent are considered, and changed is updated through
     * updateFromIntent only when readFromIntent returns true.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean loadFromIntent(Intent intent) {
        boolean changed = false;
        for (LayoutValueKey key : LayoutValueKey.values()) {
            if (key.hasValueIn(intent)) {
                if (key.readFromIntent(fieldValues, intent)) {
                    changed = key.updateFromIntent(fieldValues, intent, changed);
                }
            }
        }

        // The background color, flags and prompt scale are always overwritten, so missing extras
        // reset them to the default color, flags 0 (not the default flags) and scale 1.0. Bounds
        // are not read from the intent.
        changed = setBackgroundColor(intent.getIntExtra("bkgColor", DEFAULT_BACKGROUND_COLOR), changed);
        changed = setFlags(intent.getIntExtra("layoutFlags", 0), changed);
        changed = setPromptScale(intent.getDoubleExtra("promptScale", 1.0), changed);

        return changed;
    }

    public void saveToIntent(Intent intent) {

        for (LayoutValueKey key : LayoutValueKey.values()) {
            key.writeToIntentValue(fieldValues, intent);
        }

        // Only the width and height are written, not the position.
        final Rect bounds = getBounds();

        intent.putExtra("bkgColor", backgroundColor);
        intent.putExtra("promptScale", promptScale);
        intent.putExtra("com.picrop.width", bounds.width());
        intent.putExtra("com.picrop.height", bounds.height());
        intent.putExtra("layoutFlags", flags);
    }

    /**
     * For the first group of states, the result depends only on the HIDE flag; for example,
     * NEED_INIT with HIDE set gives HIDDEN. DISABLED and IGNORE_USERS pass through unchanged, and
     * any other value throws IllegalStateException.
     */
    public FormItem.OperationalState getItemState(FormItem.OperationalState defaultState) {
        switch (defaultState) {
            case NEED_INIT:
            case HAS_NO_LAYOUT:
            case ACTIVE:
            case HIDDEN:
                defaultState = isHidden() ? FormItem.OperationalState.HIDDEN : FormItem.OperationalState.ACTIVE;
                break;
            case DISABLED:
            case IGNORE_USERS:
                break;

            default:
                throw new IllegalStateException("LayoutItem.getItemState missing " + defaultState);
        }

        return defaultState;
    }

    /**
     * Writes every flag, including false ones, as a boolean under its key, so loadFlags reads back
     * the same bits.
     */
    void saveFlags(JSONObject jsonItem) throws JSONException {
        for (ItemFlag flag : ItemFlag.values()) {
            flag.writeToJson(jsonItem, flags);
        }
    }

    /**
     * The cursor must be on a row. Column 3 always overwrites the prompt text, while column 14
     * replaces the prompt color only when it is not null.
     */
    public void loadFromCursor(Cursor cursor) {
        LayoutValueKey.PROMPT_VALUE.updateString(fieldValues, cursor.getString(3), false);

        if (!cursor.isNull(14)) {
            LayoutValueKey.PROMPT_TEXT_COLOR.updateInt(fieldValues, cursor.getInt(14), false);
        }
    }

    /**
     * Works like toJson but takes a float scale, has no zero-width check and reads the bounds
     * field directly. pageBounds needs at least one rectangle, because page 0 is used when no page
     * matches.
     */
    public JSONObject toJsonScaled(Rect[] pageBounds, float scale) throws JSONException {

        JSONObject jsonItem = new JSONObject();

        final int index = findPageIndex(bounds, pageBounds);
        // The item itself is changed here: pageNum is reassigned, and an item on no page gets HIDE
        // set and is clipped against page 0.
        if (index == -1) {
            flags = ItemFlag.HIDE.withValue(true, flags);
            pageNum = 0;
        } else {
            pageNum = index;
        }

        final Rect clippedBounds = clipToPage(bounds, pageBounds[pageNum]);

        jsonItem.put("x", scale * clippedBounds.left);
        jsonItem.put("y", scale * clippedBounds.top);
        jsonItem.put("w", scale * clippedBounds.width());
        jsonItem.put("h", scale * clippedBounds.height());
        jsonItem.put("promptScale", promptScale);
        jsonItem.put("backgroundColor", backgroundColor);

        for (LayoutValueKey key : LayoutValueKey.values()) {
            key.writeToJsonValue(fieldValues, jsonItem);
        }

        jsonItem.put("pageNum", pageNum);
        saveFlags(jsonItem);

        return jsonItem;
    }

    /**
     * Returns null for an item of zero width. For example, bounds (10,1050,110,1100) with pages
     * 0–1000 and 1000–2000 land on page 1, are clipped to (10,50,110,100), and at pageScale 0.5
     * give x=5, y=25, w=50, h=25.
     */
    public JSONObject toJson(Rect[] pageBounds, double pageScale) throws JSONException {

        final Rect itemBounds = getBounds();
        if (itemBounds.width() == 0) {
            Log.d("SF", "Width is 0 on Save. Skipping.");
            return null;
        }

        JSONObject jsonItem = new JSONObject();

        final int index = findPageIndex(itemBounds, pageBounds);
        if (index == -1) {
            flags = ItemFlag.HIDE.withValue(true, flags);
            pageNum = 0;
        } else {
            pageNum = index;
        }

        final Rect clippedBounds = clipToPage(itemBounds, pageBounds[pageNum]);

        jsonItem.put("x", (double) clippedBounds.left * pageScale);
        jsonItem.put("y", (double) clippedBounds.top * pageScale);
        jsonItem.put("w", (double) clippedBounds.width() * pageScale);
        jsonItem.put("h", (double) clippedBounds.height() * pageScale);
        jsonItem.put("promptScale", promptScale);
        jsonItem.put("backgroundColor", backgroundColor);

        for (LayoutValueKey key : LayoutValueKey.values()) {
            key.writeToJsonValue(fieldValues, jsonItem);
        }

        jsonItem.put("pageNum", pageNum);
        saveFlags(jsonItem);

        return jsonItem;
    }

    public String getPrompt() {
        return LayoutValueKey.PROMPT_VALUE.getStringValue(fieldValues);
    }

    /**
     * The caller receives the live Rect, so changing it changes the item.
     */
    public Rect getBounds() {
        return bounds;
    }

    public void setPrompt(String prompt) {
        LayoutValueKey.PROMPT_VALUE.updateString(fieldValues, prompt, false);
    }

    public boolean setPromptScale(double promptScale, boolean changed) {

        // Same chaining rule as setFlags: changed is set to true on a difference and never set
        // back to false.
        if (this.promptScale != promptScale) {
            changed = true;
        }
        this.promptScale = promptScale;
        return changed;
    }

    public void suppressPrompt() {
        promptSuppressed = true;
    }

    public Rect getBoundsAtPage(int page) {
        // Works on a copy moved down by page * pageNum, so the stored bounds are unchanged. For
        // example, pageNum 2 and page 1000 shift the copy by 2000.
        Rect newBounds = new Rect(bounds);
        newBounds.offset(0, page * pageNum);
        return newBounds;
    }

    public boolean setBounds(int left, int top, int right, int bottom, boolean singleLineText) {
        final Rect currentBounds = this.bounds;
        // Compared before the write, so the result is true if any edge or the SINGLE_LINE bit
        // changed, even when the rectangle itself is the same.
        boolean change =  ((currentBounds.left != left) || (currentBounds.top != top) || (currentBounds.right != right) || (currentBounds.bottom !=bottom));

        bounds.set(left, top, right, bottom);
        return setSingleLineChanged(singleLineText, change);
    }
    public boolean setPromptColor(int color, boolean changed) {
        // Change tracking is handled by updateInt on the prompt-color key.
        return LayoutValueKey.PROMPT_TEXT_COLOR.updateInt(fieldValues, color, changed);
    }

    public boolean setBackgroundColor(int color, boolean changed) {

        if (backgroundColor != color) {
            changed = true;
        }
        backgroundColor = color;
        return changed;
    }

    public boolean setHidden(boolean hidden) {
        // Returns true only when the hidden state actually flips.
        return setFlag(ItemFlag.HIDE, hidden);
    }

    public int getScaledHeight(int baseHeight) {
        if (!isPromptSuppressed()) {
            // Truncates toward zero. For example, baseHeight 20 and promptScale 1.5 give 30.
            return (int) (baseHeight * promptScale);
        } else {
            return 0;
        }
    }


    public boolean isSingleLine() {
        return hasFlag(ItemFlag.SINGLE_LINE);
    }

    /**
     * Only LayoutValueKey extras are removed. bkgColor, promptScale, layoutFlags and the size
     * extras written by saveToIntent stay in the intent.
     */
    public static void removeExtras(Intent intent) {
        for (LayoutValueKey key : LayoutValueKey.values()) {
            key.removeExtra(intent);
        }
    }

    /**
     * Each mask is a distinct power of two, so all flags fit in one int. key names both the JSON
     * field and the PdfStyle entry.
     */
    public enum ItemFlag {
        SHOW_OUTLINE("outline", true, 1),
        HIDE("hidden", false, 2),
        AUTO_EXPAND("autoExpand", false, 4),
        PAGE_BREAK("pageBreak", false, 8),
        CROP_PICTURE("cropPicture", false, 16),
        SINGLE_LINE("singleLine", false, 32);

        final String key;
        final boolean defaultValue;
        final int mask;

        ItemFlag(String key, boolean defaultValue, int mask) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.mask = mask;
        }

        public int applyFromJson(JSONObject jsonObject, int initialFlags) {
            boolean value = jsonObject.optBoolean(key, defaultValue);
            return withValue(value, initialFlags);
        }

        /**
         * This method and isSetInJson treat a missing key as false and ignore defaultValue, unlike
         * readDefault and applyFromJson.
         */
        public boolean isSetInStyle(PdfStyle style) {
            return style.getBoolean(key, false);
        }

        public boolean isSetInJson(JSONObject jsonObject) {
            return jsonObject.optBoolean(key, false);
        }

        public boolean readDefault(JSONObject jsonObject) {
            return jsonObject.optBoolean(key, defaultValue);
        }

        public boolean isSet(int flag) {
            // Every mask is a single bit, so this tests whether that one bit is set.
            return (flag & mask) == mask;
        }

        public int applyDefault(int initialFlags) {
            return withValue(defaultValue, initialFlags);
        }

        public int withValue(boolean value, int initialFlags) {
            // Sets or clears only this flag's bit. withValue(true, 0) for HIDE gives 2, and
            // withValue(false, 3) gives 1.
            return value ? (initialFlags | mask) : (initialFlags & ~(mask));
        }

        public void writeToJson(JSONObject jsonObject, int flags) throws JSONException {
            // Writes the flag as a JSON boolean, using false when the bit is clear.
            jsonObject.put(key, isSet(flags));
        }

    }

}
