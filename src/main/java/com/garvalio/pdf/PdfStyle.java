package com.garvalio.pdf;

import android.graphics.Rect;

import com.garvalio.common.FontScale;
import com.garvalio.form.items.FormItem;

import org.json.JSONObject;

/**
 * One item's entry of a PDF layout: its page, its rect in points and its settings (prompt,
 * promptColor, promptScale and the LayoutItem.ItemFlag keys). Sorts by page, then top, then left.
 */
public class PdfStyle implements Comparable<PdfStyle> {
    private final JSONObject itemRec;
    private final FormItem item;
    private final Rect rect;
    private int page;

    public PdfStyle(JSONObject itemRec, FormItem item) {
        this.itemRec = itemRec;
        this.item = item;
        int x = (int) itemRec.optDouble("x", 0);
        int y = (int) itemRec.optDouble("y", 0);
        rect = new Rect(x, y, x + (int) itemRec.optDouble("w", 0), y + (int) itemRec.optDouble("h", 0));
        page = itemRec.optInt("pageNum", 0);
    }

    @Override
    public int compareTo(PdfStyle other) {
        if (page != other.page) {
            return page < other.page ? -1 : 1;
        }
        if (rect.top != other.rect.top) {
            return rect.top < other.rect.top ? -1 : 1;
        }
        return Integer.compare(rect.left, other.rect.left);
    }

    public FormItem getItem() {
        return item;
    }

    public int getPage() {
        return page;
    }

    public void moveToNextPage() {
        page++;
    }

    public int getTop() {
        return rect.top;
    }

    /**
     * Moves the rect, keeping its height.
     */
    public void setTop(int top) {
        rect.offsetTo(rect.left, top);
    }

    public void offsetTop(int dy) {
        rect.offset(0, dy);
    }

    public int getBottom() {
        return rect.bottom;
    }

    /**
     * The live rect in points.
     */
    public Rect getRect() {
        return rect;
    }

    public String getString(String key) {
        return itemRec.optString(key);
    }

    public int getInt(String key, int def) {
        return itemRec.optInt(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return itemRec.optBoolean(key, def);
    }

    /**
     * The item's color.
     */
    public int getColor() {
        return item.getColor();
    }

    /**
     * The value's size, the default size; promptScale sizes only the prompt.
     */
    public FontScale getFontScale() {
        return FontScale.FS_DEFAULT;
    }

    /**
     * The prompt's size: the default size, or the default size times promptScale when that is not 1.
     */
    public FontScale getTextStyle() {
        double promptScale = itemRec.optDouble("promptScale", 1.0);
        if (promptScale == 1.0) {
            return FontScale.FS_DEFAULT;
        }
        FontScale scale = FontScale.FS_CUSTOM;
        scale.setCustomSize((float) (FontScale.FS_DEFAULT.getSize() * promptScale));
        return scale;
    }
}
