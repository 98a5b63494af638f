package com.garvalio.form.layout;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garvalio.DimenIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ThreadManager;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormItemsDao;
import com.garvalio.database.LayoutStore;
import com.garvalio.data.item.FormDbItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PageLayoutSet {
    private final String guid;
    private String title;
    private final long id;
    private final int layoutType;
    /**
     * Serialized form of the whole set; saveJson rewrites it after every in-memory change, so it
     * always reflects json once json has been parsed.
     */
    private String jsonText;
    /**
     * Parsed cache of jsonText, null until getJson runs; it also stays null if parsing fails.
     */
    private JSONObject json;
    /**
     * Page keys sorted by density-adjusted width or height; built on first use and reset to null
     * by saveJson so they never describe stale pages.
     */
    private List<String> widthSortedKeys;
    private List<String> heightSortedKeys;

    /**
     * Page key of the print page written by setLayout, setScaledDefault and exportPdf, and the key
     * exportScreen uses when no screen is given.
     */
    public static String defaultSizeKey = "defaultSize";
    public static String defaultName = "Default";

    public PageLayoutSet(String title, long id, String guid, String jsonText, int layoutType) {
        this.title = title;
        this.id = id;
        this.guid = guid;
        this.jsonText = jsonText;
        this.layoutType = layoutType;
    }

    /**
     * Reads a row positioned by the caller: column 0 is the id, 1 the guid, 3 the title, 4 the
     * JSON text and 5 the type; column 2 is not read.
     */
    public PageLayoutSet(Cursor cursor) {
        title = cursor.getString(3);
        id = cursor.getLong(0);
        guid = cursor.getString(1);
        jsonText = cursor.getString(4);
        layoutType = cursor.getInt(5);
    }

    /**
     * Null-tolerant child lookup: a null parent gives null instead of throwing.
     */
    public static JSONObject optChildObject(JSONObject parent, String key) {
        if(parent != null)
            return parent.optJSONObject(key);
        else
            return null;
    }

    /**
     * The store is released in the finally block even if the lookup throws; the result of
     * findBySyncId is returned as is, and resolveLayout checks it for null.
     */
    public static PageLayoutSet loadLayout(GroupAccess groupAccess, String formId, String layoutId) {
        LayoutStore store = new LayoutStore(groupAccess);
        try {
            return store.findBySyncId(formId, layoutId);
        } finally {
            store.release();
        }
    }

    /**
     * Keeps only keys whose value is a non-empty object, sorted ascending by density-adjusted page
     * height; pageKeys is called first, which makes getJson parse the json field this loop reads.
     */
    private List<String> heightSortedKeys()  {
        if(heightSortedKeys == null) {
            heightSortedKeys = new ArrayList<>();
            for(Iterator<String> scrKeys = pageKeys(); scrKeys.hasNext(); ) {
                String scrKey = scrKeys.next();
                JSONObject scrJsonObject = json.optJSONObject(scrKey);
                if(scrJsonObject != null && scrJsonObject.length() > 0)
                    heightSortedKeys.add(scrKey);
            }
            Collections.sort(heightSortedKeys, heightComparator);
        }
        return heightSortedKeys;
    }

    /**
     * Orders keys by pageHeight divided by density (density defaults to 1), truncated to int; for
     * example 1920 at density 3 and 1280 at density 2 both give 640 and compare equal.
     */
    private Comparator<String> heightComparator = new Comparator<String>() {
        @Override public int compare(String key1, String key2) {
            try {
                JSONObject object1 = json.getJSONObject(key1);
                JSONObject object2 = json.getJSONObject(key2);
                int height1 = object1.getInt("pageHeight");
                double density1 = object1.optDouble("density", 1);
                int height2 = object2.getInt("pageHeight");
                double density2 = object2.optDouble("density", 1);

                return (int) (height1 / density1) - (int) (height2 / density2);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }
    };

    /**
     * Same filtering as heightSortedKeys, but sorted ascending by density-adjusted page width;
     * findFirstLayout walks it narrowest first.
     */
    private List<String> widthSortedKeys()  {
        if(widthSortedKeys == null) {
            widthSortedKeys = new ArrayList<>();
            for(Iterator<String> scrKeys = pageKeys(); scrKeys.hasNext(); ) {
                String scrKey = scrKeys.next();
                JSONObject scrJsonObject = json.optJSONObject(scrKey);
                if(scrJsonObject != null && scrJsonObject.length() > 0)
                    widthSortedKeys.add(scrKey);
            }
            Collections.sort(widthSortedKeys, widthComparator);
        }
        return widthSortedKeys;
    }

    /**
     * Mirrors heightComparator using pageWidth, so a 1080-wide page at density 3 (360) sorts
     * before a 1440-wide page at density 3.5 (411).
     */
    private Comparator<String> widthComparator = new Comparator<String>() {
        @Override public int compare(String key1, String key2) {
            try {
                JSONObject object1 = json.getJSONObject(key1);
                JSONObject object2 = json.getJSONObject(key2);
                int width1 = object1.getInt("pageWidth");
                double density1 = object1.optDouble("density", 1);
                int width2 = object2.getInt("pageWidth");
                double density2 = object2.optDouble("density", 1);

                return (int) (width1 / density1) - (int) (width2 / density2);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }
    };

    /**
     * Builds one page object; screen identity is written only when displayShape is non-null, and
     * no density is written, so the comparators fall back to 1 for pages built here.
     */
    private static JSONObject buildLayoutJson(JSONObject layoutSetPortrait, JSONObject layoutSetLandscape, boolean isLandscape, ScreenSize displayShape, int pageWidth, int pageHeight) {
        JSONObject screenJsonObject = new JSONObject();

        try {
            if(displayShape != null) {
                screenJsonObject.put("screenSize", displayShape.getKey());
                screenJsonObject.put("screenTitle", displayShape.getTitle());
                screenJsonObject.put("screenDescription", displayShape.getDescription());
            }
            screenJsonObject.put("pageWidth", pageWidth);
            screenJsonObject.put("pageHeight", pageHeight);
            screenJsonObject.put("landscape", isLandscape);
            // Android's JSONObject.put with a null value removes the key, so passing null for an
            // orientation leaves that key out of the page entirely.
            screenJsonObject.put("layoutsPortrait", layoutSetPortrait);
            screenJsonObject.put("layoutsLandscape", layoutSetLandscape);
        } catch (JSONException e) {}

        return screenJsonObject;
    }

    /**
     * Overwrites any existing screen fields, which is how copyPageFrom retargets a copied page to
     * another screen.
     */
    public static void putScreenInfo(JSONObject jsonObject, ScreenSize displayShape) throws JSONException {
        jsonObject.put("screenSize", displayShape.getKey());
        jsonObject.put("screenTitle", displayShape.getTitle());
        jsonObject.put("screenDescription", displayShape.getDescription());
        jsonObject.put("density", displayShape.getDensity());
        jsonObject.put("pageWidth", displayShape.getWidth());
        jsonObject.put("pageHeight", displayShape.getHeight());
    }

    /**
     * Returns null when the screen has no page or its value is not an object.
     */
    public JSONObject getScreenPage(ScreenSize displayShape) {
        return getJson().optJSONObject(displayShape.getKey());
    }

    public JSONObject getPage(String pageKey) {
        return getJson().optJSONObject(pageKey);
    }

    public Iterator<String> pageKeys() {
        return getJson().keys();
    }

    /**
     * The context is passed straight to FormLayout; getDefaultLayout passes null here.
     */
    public FormLayout getLayout(Context context, String key) {
        JSONObject jsonRoot = getPage(key);

        if(jsonRoot != null) {
            return new FormLayout(guid, context, jsonRoot, key);
        } else {
            return null;
        }
    }

    public String getGuid() {
        return guid;
    }

    /**
     * An empty or null text yields a fresh empty object; a parse failure is printed, json stays
     * null and null is returned, and the next call tries to parse again.
     */
    public JSONObject getJson() {
        if(json != null) return json;

        try { json = isEmpty() ? new JSONObject() : new JSONObject(jsonText); } catch (JSONException e) { e.printStackTrace(); }

        return json;
    }

    public String getJsonText() {
        return jsonText;
    }

    /**
     * Looks up the print page under defaultSizeKey with a null context.
     */
    public FormLayout getDefaultLayout() {
        return getLayout(null, defaultSizeKey);
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * True whenever the key exists, even if its value is not an object or is empty.
     */
    public boolean hasScreen(ScreenSize displayShape) {
        return getJson().has(displayShape.getKey());
    }

    /**
     * Returns true at the first key that differs from the screen's key; an empty set, or one
     * holding only that screen's page, gives false.
     */
    public boolean hasOtherPages(ScreenSize displayShape) {
        for(Iterator<String> keys = pageKeys(); keys.hasNext(); ) {
            if(!keys.next().equals(displayShape.getKey()))
                return true;
        }

        return false;
    }

    public boolean hasLandscape(String pageKey) {
        JSONObject page = getPage(pageKey);

        if(page != null) {
            JSONObject pageLayouts = page.optJSONObject("layoutsLandscape");
            return pageLayouts != null && pageLayouts.length() > 0;
        }

        return false;
    }

    /**
     * Only inspects the item when no other page exists: with pages {"defaultSize", "phone"} it
     * returns true without looking, while with only "phone" it is true just when that page holds a
     * non-empty object under itemName.
     */
    public boolean hasLayoutFor(ScreenSize displayShape, String itemName) {
        if (!hasOtherPages(displayShape)) {
            JSONObject screenPage = getPage(displayShape.getKey());

            if(screenPage != null) {
                JSONObject itemJson = screenPage.optJSONObject(itemName);

                if(itemJson == null || itemJson.length() <= 0) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    public boolean hasPortrait(String pageKey) {
        JSONObject page = getPage(pageKey);

        if(page != null) {
            JSONObject pageLayouts = page.optJSONObject("layoutsPortrait");
            return pageLayouts != null && pageLayouts.length() > 0;
        }

        return false;
    }

    public int getType() {
        return layoutType;
    }

    /**
     * Tests the DEFAULT flag bit inside the stored type value.
     */
    public boolean isDefault() {
        return LayoutStore.LayoutFlag.DEFAULT.hasBit(layoutType);
    }

    /**
     * True for null or "" text; getJson then starts from an empty object.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(jsonText);
    }

    /**
     * Exact key match only; findLayout falls back to other pages when this returns null.
     */
    public FormLayout getLayoutFor(ScreenSize displayShape) {
        JSONObject screenPage = getPage(displayShape.getKey());

        if(screenPage != null) {
            return new FormLayout(guid, displayShape, screenPage);
        } else {
            return null;
        }
    }

    /**
     * Landscape keeps the given width and height; portrait swaps them, so pageHeight 792 and
     * pageWidth 612 store pageWidth 792 and pageHeight 612.
     */
    public void exportPdf(GroupAccess groupAccess, FormLayout mergedLayout, boolean landscape, int pageHeight, int pageWidth) {
        JSONObject defaultSizeJson = new JSONObject();

        try {
            if(landscape) {
                defaultSizeJson.put("pageWidth", pageWidth);
                defaultSizeJson.put("pageHeight", pageHeight);
            } else {
                defaultSizeJson.put("pageWidth", pageHeight);
                defaultSizeJson.put("pageHeight", pageWidth);
            }
            defaultSizeJson.put("landscape", landscape);
            // Only the portrait key is written, whichever orientation was chosen above.
            defaultSizeJson.put("layoutsPortrait", FormLayout.ExportTarget.PDF.selectLayouts(mergedLayout));

            // Saves immediately; if any put above throws, the exception is swallowed and nothing
            // is stored.
            putAndSave(groupAccess, "defaultSize", defaultSizeJson, true);
        } catch (JSONException e) {
        }
    }

    /**
     * An orientation whose selectLayouts result is null is left out of the page; without a screen
     * the page goes under defaultSizeKey with no screen fields.
     */
    public void exportScreen(GroupAccess groupAccess, FormLayout classicLayout, ScreenSize displayShape) {
        JSONObject screenJsonObject = new JSONObject();

        try {
            if(displayShape != null)
                putScreenInfo(screenJsonObject, displayShape);

            JSONObject groupLayouts;

            if((groupLayouts = FormLayout.ExportTarget.PORTRAIT.selectLayouts(classicLayout)) != null)
                screenJsonObject.put("layoutsPortrait", groupLayouts);
            if((groupLayouts = FormLayout.ExportTarget.LANDSCAPE.selectLayouts(classicLayout)) != null)
                screenJsonObject.put("layoutsLandscape", groupLayouts);

            putAndSave(groupAccess, displayShape != null ? displayShape.getKey() : defaultSizeKey, screenJsonObject, true);
        } catch (JSONException e) {
        }
    }

    /**
     * The field changes at once while the database row, found by id, is updated asynchronously
     * under the "name" column.
     */
    public void setTitle(GroupAccess groupAccess, String title) {
        this.title = title;

        ContentValues values = new ContentValues();
        values.put("name", title);
        LayoutStore.updateAsync(groupAccess, id, values);
    }

    /**
     * putPage refreshes jsonText before saveLayout receives this set, so the store sees the new
     * page; with save false the change exists only in memory until a later save.
     */
    public void putAndSave(GroupAccess groupAccess, String jsonPageKey, JSONObject pageObject, boolean save) {
        try {
            putPage(jsonPageKey, pageObject);

            if(save) LayoutStore.saveLayout(groupAccess, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the current jsonText, which includes unsaved in-memory edits since saveJson keeps it
     * current.
     */
    public PageLayoutSet cloneAs(GroupAccess groupAccess, String guid, String title) {
        return LayoutStore.createLayout(groupAccess, guid, false, title, jsonText);
    }

    /**
     * Equality uses type, guid and title only; id and page contents are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || PageLayoutSet.class != o.getClass()) return false;

        PageLayoutSet that = (PageLayoutSet) o;

        return layoutType == that.layoutType && !SailUtils.isChanged(this.guid, that.guid) && !SailUtils.isChanged(this.title, that.title);
    }

    /**
     * Requires an existing page for the screen; returns false when portrait layouts already exist,
     * otherwise copies landscape into portrait and replaces the page in memory without saving.
     */
    public boolean resetPortrait(ScreenSize displayShape) throws JSONException {
        FormLayout formLayout = getLayoutFor(displayShape);

        if(formLayout.hasPortrait()) {
            return false;
        } else {
            formLayout.copyLandscapeToPortrait();

            putPage(displayShape.getKey(), formLayout.toJson());
            return true;
        }
    }

    /**
     * Never overwrites: when the screens are the same object or the target page already exists, it
     * returns allowOverride without copying, so that flag only shapes the result.
     */
    public boolean copyPageFrom(ScreenSize fromScreen, PageLayoutSet fromSet, ScreenSize toScreen, boolean allowOverride) {
        if (fromScreen == toScreen) return allowOverride;

        JSONObject thisJsonObject = getJson();

        if (thisJsonObject.has(toScreen.getKey())) return allowOverride;

        // The source page must exist in fromSet; the copy below round-trips it through text so
        // later edits here do not touch fromSet's JSON.
        JSONObject fromPage = fromSet.getPage(fromScreen.getKey());

        try {
            JSONObject copiedPage = new JSONObject(fromPage.toString());
            putScreenInfoSafely(copiedPage, toScreen);
            thisJsonObject.put(toScreen.getKey(), copiedPage);
            saveJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns true after attempting the copy even when a JSONException stopped it midway; the
        // set is changed in memory only.
        return true;
    }

    /**
     * Requires json to be parsed already; every caller reaches it after getJson.
     */
    private void saveJson() {
        jsonText = json.toString();

        widthSortedKeys = null;
        heightSortedKeys = null;
    }

    /**
     * Replaces any existing page under the key and reserializes the whole set.
     */
    private void putPage(String pageKey, JSONObject pageObject) throws JSONException {
        getJson().put(pageKey, pageObject);
        saveJson();
    }

    /**
     * Swallows the exception so copyPageFrom continues with whatever fields were written.
     */
    private void putScreenInfoSafely(JSONObject jsonObject, ScreenSize displayShape) {
        try { putScreenInfo(jsonObject, displayShape); } catch (JSONException jsonException) { }
    }

    /**
     * Mirror of resetPortrait: returns false when landscape layouts exist, otherwise fills
     * landscape from portrait in memory.
     */
    public boolean resetLandscape(ScreenSize displayShape) throws JSONException {
        FormLayout formLayout = getLayoutFor(displayShape);

        if(formLayout.hasLandscape()) {
            return false;
        } else {
            formLayout.copyPortraitToLandscape();

            putPage(displayShape.getKey(), formLayout.toJson());
            return true;
        }
    }

    /**
     * Builds the print page from every non-button item, loading each item's bounds for both
     * orientations with the given margin and scale and storing toJson(false); items with no bounds
     * are skipped and a JSON error drops only that item.
     */
    public void setLayout(FormDb formDb, int margin, double scale, boolean save) {
        JSONObject layoutJsonObject = new JSONObject();

        FormItemsDao helper = FormItemsDao.create(formDb.getDatabaseManager());

        try {
            for (FormDbItem formDbItem : formDb.getFieldCollection()) {
                try {
                    if (formDbItem.isNotButton()) {
                        OrientationBounds orientationBounds = OrientationBounds.load(helper, formDbItem.getRecId(), margin, scale, OrientationBounds.Orientation.BOTH);

                        if (orientationBounds != null) {
                            layoutJsonObject.put(formDbItem.getName(), orientationBounds.toJson(false));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // The DAO is released even if an item load throws something other than JSONException.
            helper.release();
        }

        // Fixed 612 by 792 page, not landscape, with no landscape key and no screen fields.
        JSONObject defaultJson = buildLayoutJson(layoutJsonObject, null, false, null, 612, 792);
        putAndSave(formDb.getDatabaseManager(), defaultSizeKey, defaultJson, save);
    }

    /**
     * Unlike setLayout, buttons are not filtered out, margin is 0 and scale 1; portrait bounds use
     * toJson(true), landscape toJson(false), and nothing is stored.
     */
    public JSONObject buildLayoutsFor(FormDb formDb,  boolean portrait) {
        FormItemsDao helper = FormItemsDao.create(formDb.getDatabaseManager());
        JSONObject layoutsJson = new JSONObject();

        try {
            for(FormDbItem formDbItem : formDb.getFieldCollection()) {
                try {
                    if (portrait) {
                        OrientationBounds orientationBounds = OrientationBounds.load(helper, formDbItem.getRecId(), 0, 1, OrientationBounds.Orientation.PORTRAIT);

                        if (orientationBounds != null)
                            layoutsJson.put(formDbItem.getName(), orientationBounds.toJson(true));
                    } else {
                        OrientationBounds orientationBounds = OrientationBounds.load(helper, formDbItem.getRecId(), 0, 1, OrientationBounds.Orientation.LANDSCAPE);

                        if (orientationBounds != null)
                            layoutsJson.put(formDbItem.getName(), orientationBounds.toJson(false));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            helper.release();
        }

        return layoutsJson;
    }

    /**
     * Loads each item's bounds twice, once per orientation, so an item may appear in one
     * orientation only; displayShape must be non-null because its key names the page.
     */
    public void generateAllLayouts(FormDb formDb, FormRenderer formRenderer, ScreenSize displayShape) {
        FormItemsDao helper = FormItemsDao.create(formDb.getDatabaseManager());
        JSONObject layoutsPortraitJson = new JSONObject();
        JSONObject layoutsLandscapeJson = new JSONObject();

        try {
            for(FormDbItem formDbItem : formDb.getFieldCollection()) {
                try {
                    OrientationBounds orientationBounds = OrientationBounds.load(helper, formDbItem.getRecId(), 0, 1, OrientationBounds.Orientation.PORTRAIT);

                    if(orientationBounds != null)
                        layoutsPortraitJson.put(formDbItem.getName(), orientationBounds.toJson(true));

                    orientationBounds = OrientationBounds.load(helper, formDbItem.getRecId(), 0, 1, OrientationBounds.Orientation.LANDSCAPE);

                    if(orientationBounds != null)
                        layoutsLandscapeJson.put(formDbItem.getName(), orientationBounds.toJson(false));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            helper.release();
        }

        // Page size comes from the renderer's current screen dimensions, and the page is saved
        // immediately.
        JSONObject screenJsonObject = buildLayoutJson(layoutsPortraitJson, layoutsLandscapeJson, false, displayShape, formRenderer.getScreenWidth(), formRenderer.getScreenHeight());

        putAndSave(formDb.getDatabaseManager(), displayShape.getKey(), screenJsonObject, true);
    }

    /**
     * Drops the screen's page from memory and jsonText without writing to the store.
     */
    public void removePage(ScreenSize displayShape) {
        getJson().remove(displayShape.getKey());
        saveJson();
    }

    /**
     * The page is a child of the cached json, so removing its key edits the set in place; jsonText
     * is refreshed only when a key was actually removed.
     */
    public void removeLayouts(ScreenSize displayShape, boolean portrait) {
        JSONObject screenPage = getScreenPage(displayShape);

        if(screenPage != null) {
            if(portrait) {
                if(screenPage.remove("layoutsPortrait") != null) {
                    saveJson();
                }
            } else {
                if(screenPage.remove("layoutsLandscape") != null) {
                    saveJson();
                }
            }
        }
    }

    /**
     * Order: exact page, returned unsaved; best smaller page in the wanted orientation, then in
     * the other one, via toJsonForScreen; first page having the wanted orientation, fitted or
     * scaled; and, for portrait only, the first landscape page via toLandscapeJson. Every fallback
     * saves its result under the screen key, so the next call stops at the first step.
     */
    public FormLayout findLayout(Context context, GroupAccess groupAccess, ScreenSize displayShape, boolean portrait) {
        FormLayout formLayout = getLayoutFor(displayShape);
        if(formLayout != null) return formLayout;
        formLayout = findBestLayout(context, displayShape, portrait);
        if(formLayout != null) formLayout = applyWidthMatch(groupAccess, displayShape, formLayout);
        if(formLayout != null) return formLayout;
        formLayout = findBestLayout(context, displayShape, !portrait);
        if(formLayout != null) formLayout = applyWidthMatch(groupAccess, displayShape, formLayout);
        if(formLayout != null) return formLayout;
        // For portrait this is the narrowest page with portrait layouts, for landscape the
        // shortest with landscape layouts.
        formLayout = findFirstLayout(context, portrait);
        if(formLayout != null) formLayout = fillPageLayout(context, groupAccess, displayShape, formLayout);
        if(formLayout != null) return formLayout;
        if(portrait) {
            formLayout = findFirstLayout(context, !portrait);
            if (formLayout != null) formLayout = applyLandscapeMatch(groupAccess, displayShape, formLayout);
            if (formLayout != null) return formLayout;
            if(formLayout != null) formLayout = fillPageLayout(context, groupAccess, displayShape, formLayout);
            if(formLayout != null) return formLayout;
        }

        return null;
    }

    /**
     * A null conversion returns null so findLayout moves on to the next strategy.
     */
    private FormLayout applyWidthMatch(GroupAccess groupAccess, ScreenSize displayShape, FormLayout formLayout) {
        JSONObject rootJson = formLayout.toJsonForScreen(displayShape);

        if(rootJson != null) {
            putAndSave(groupAccess, displayShape.getKey(), rootJson, true);
            return new FormLayout(guid, displayShape, rootJson);
        } else {
            return null;
        }
    }

    /**
     * Both a null conversion and a JSONException give null, ending the portrait search in
     * findLayout.
     */
    private FormLayout applyLandscapeMatch(GroupAccess groupAccess, ScreenSize displayShape, FormLayout formLayout) {
        try {
            JSONObject rootJson = formLayout.toLandscapeJson(displayShape);

            if(rootJson != null) {
                putAndSave(groupAccess, displayShape.getKey(), rootJson, true);
                return new FormLayout(guid, displayShape, rootJson);
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Needs a non-null context for the margin resource, which is read before either attempt; an
     * unscaled fit is tried first, and only when it fails is a scaled fit re-wrapped and passed
     * through toJsonScaled with that margin.
     */
    private FormLayout fillPageLayout(Context context, GroupAccess groupAccess, ScreenSize displayShape, FormLayout formLayout) {
        int margin = context.getResources().getDimensionPixelSize(DimenIds.layoutMargin);
        JSONObject restJson = formLayout.fitToScreen(displayShape, false);

        if(restJson != null) {
            putAndSave(groupAccess, displayShape.getKey(), restJson, true);
            return new FormLayout(guid, displayShape, restJson);
        }

        restJson = formLayout.fitToScreen(displayShape, true);
        if(restJson == null) return null;
        formLayout = new FormLayout(guid, displayShape, restJson);
        restJson = formLayout.toJsonScaled(displayShape, margin);

        if(restJson != null) {
            putAndSave(groupAccess, displayShape.getKey(), restJson, true);
            return new FormLayout(guid, displayShape, restJson);
        } else {
            return null;
        }
    }

    /**
     * Returns the first key in sorted order whose page has the wanted orientation key; has() is
     * true even for an empty layouts object.
     */
    private FormLayout findFirstLayout(Context context, boolean portrait) {
        String targetKey = null;

        for(String key : portrait ? widthSortedKeys() : heightSortedKeys()) {
            try {
                JSONObject scrJsonObject = json.getJSONObject(key);

                if(portrait) {
                    if (!scrJsonObject.has("layoutsPortrait")) continue;
                } else {
                    if (!scrJsonObject.has("layoutsLandscape")) continue;
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                continue;
            }

            targetKey = key;
            break;
        }

        if(!TextUtils.isEmpty(targetKey)) {
            return getLayout(context, targetKey);
        } else {
            return null;
        }
    }

    /**
     * Portrait compares each page's density-adjusted width with the screen width, landscape its
     * adjusted height with the screen height, and keeps the largest that does not exceed it; with
     * a 400 screen and pages at 360, 411 and 320, 360 wins.
     */
    private FormLayout findBestLayout(Context context, ScreenSize displayShape, boolean portrait) {
        List<String> keys;
        int searchWidth;

        if(portrait) {
            keys = widthSortedKeys();
            searchWidth = displayShape.getWidth();
        } else {
            keys = heightSortedKeys();
            searchWidth = displayShape.getHeight();
        }

        int matchSize = 0;
        String matchKey = null;

        for(String key : keys) {
            try {
                JSONObject scrJsonObject = json.getJSONObject(key);
                int pageSize;

                if(portrait) {
                    if (!scrJsonObject.has("layoutsPortrait")) continue;
                    pageSize = FormLayout.getDensityAdjustedWidth(scrJsonObject, displayShape.getDensity());
                    if(pageSize > searchWidth) continue;
                } else {
                    if (!scrJsonObject.has("layoutsLandscape")) continue;
                    pageSize = FormLayout.getDensityAdjustedHeight(scrJsonObject, displayShape.getDensity());
                    if(pageSize > searchWidth) continue;
                }

                // Strict comparison from 0: a page size of 0 never matches, and on ties the first
                // key in sorted order is kept.
                if(pageSize > matchSize) {
                    matchSize = pageSize;
                    matchKey =  key;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(!TextUtils.isEmpty(matchKey)) {
            return getLayout(context, matchKey);
        } else {
            return null;
        }
    }

    /**
     * Adds a stored set flagged default, then fills and saves its print page with the given margin
     * and scale.
     */
    public static PageLayoutSet createDefaultLayout(FormDb formDb, int margin, double scale) {
        PageLayoutSet layoutSet = LayoutStore.addLayout(formDb.getDatabaseManager(), formDb.getFormId(), defaultName, true, false);

        layoutSet.setLayout(formDb, margin, scale, true);
        return layoutSet;
    }

    /**
     * Loads the form without showing it, collecting load errors in a list that is not read
     * afterwards; on the loading side it makes sure the default set has a page for the screen,
     * then hands the set to the callback.
     */
    public static void syncLayout(final GroupContext groupContext, String formGuid, final ScreenSize displayShape, final LayoutStore.LayoutCallback callback) {
        final ArrayList<String> errors = new ArrayList<>();

        FormManager.getInstance().startLoadTask(groupContext,
                formGuid, FormManager.ShowMode.DONT_SHOW,
                FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES,
                FormDb.ErrorMode.APPEND_ERRORS, errors,
                new FormManager.LoadCallback() {
                    @Override
                    public Object onLoading(FormDb formDb) {
                        LayoutStore layoutStore = new LayoutStore(formDb.getDatabaseManager());

                        try {
                            PageLayoutSet layoutSet = layoutStore.findDefault(formDb.getFormId());

                            if(layoutSet == null) {
                                // No default set exists yet: one is created with both orientations
                                // generated for this screen.
                                layoutSet = createLayoutFor(formDb, displayShape);
                            } else {
                                if (!layoutSet.hasScreen(displayShape)) {
                                    // The result is ignored; any fallback found is saved into the
                                    // set, with portrait chosen by whether the renderer is
                                    // enabled.
                                    layoutSet.findLayout(groupContext.context, groupContext.groupAccess, displayShape, FormRenderer.getInstance().isEnabled());
                                }
                            }

                            return layoutSet;
                        } finally {
                            layoutStore.release();
                        }
                    }

                    @Override public void onLoaded(FormDb formDb, Object result) { callback.onResult((PageLayoutSet)result);
                    }
                });
    }

    /**
     * Adds a default set row and fills it with a generated page for the screen, saved immediately.
     */
    public static PageLayoutSet createLayoutFor(FormDb formDb, ScreenSize displayShape) {
        PageLayoutSet layoutSet = LayoutStore.addLayout(formDb.getDatabaseManager(), formDb.getFormId(), defaultName, true, true);
        layoutSet.generateAllLayouts(formDb, FormRenderer.getInstance(), displayShape);
        return layoutSet;
    }

    /**
     * Runs on the shared thread pool and creates a set only when the form has no default yet.
     */
    public static void createLayoutAsync(final FormDb formDb, final ScreenSize displayShape) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if(!LayoutStore.hasDefault(formDb.getDatabaseManager(), formDb.getFormId()))
                    createLayoutFor(formDb, displayShape);
            }
        });
    }

    /**
     * If the form names a default layout, its page for this screen (portrait search) is scaled
     * into the print page of the given set, a new saved set or an unsaved temporary; afterwards a
     * missing set is created or a set with empty text is filled from the items.
     */
    public static PageLayoutSet resolveLayout(Context context, FormDb formDb, ScreenSize displayShape, PageLayoutSet layoutSet, boolean save) {
        String layoutId = LayoutStore.getLayoutData(formDb.getDatabaseManager(), formDb.getFormId());

        double margin = context.getResources().getDimension(DimenIds.pdfLayoutMargin);
        double scale = FormRenderer.getInstance().getLabelScale();

        if(!TextUtils.isEmpty(layoutId)) { // We have a default screen
            PageLayoutSet defaultSet = PageLayoutSet.loadLayout(formDb.getDatabaseManager(), formDb.getFormId(), layoutId);
            if(defaultSet != null) {
                FormLayout displayLayout = defaultSet.findLayout(context, formDb.getDatabaseManager(), displayShape, true);
                if(displayLayout != null) {
                    // An existing set is always saved here, whatever the save argument says.
                    if(layoutSet != null) { // Existing layout set, use defaults for missing
                        layoutSet.setScaledDefault(formDb.getDatabaseManager(), displayLayout, margin, true, scale);
                    } else {
                        if (save) { // create from default
                            layoutSet = createScaledLayout(formDb.getDatabaseManager(), formDb.getFormId(), displayLayout, margin, scale);
                        } else {
                            // Temporary sets use id -1, a null guid and type -1 and are never
                            // added to the store.
                            layoutSet = new PageLayoutSet("Temp Default", -1L, null, null, -1);
                            layoutSet.setScaledDefault(formDb.getDatabaseManager(), displayLayout, margin, false, scale);
                        }
                    }
                } else {
                    // No page could be resolved for the screen, so any passed set is replaced by
                    // an empty temporary that the isEmpty branch below fills.
                    layoutSet = new PageLayoutSet("Temp Default", -1L, null, null, -1);
                }
            }
        }

        // Truncated toward zero: a 24 pixel margin at scale 0.5 gives 12.
        int scaledMargin = (int) (margin * scale);

        if(layoutSet == null) {
            if (save) {
                layoutSet = PageLayoutSet.createDefaultLayout(formDb, scaledMargin, scale);
            } else {
                layoutSet = new PageLayoutSet("Temp Default", -1L, null, null, -1);
                layoutSet.setLayout(formDb, scaledMargin, scale, false);
            }
        } else if(layoutSet.isEmpty()) {
            layoutSet.setLayout(formDb, scaledMargin, scale, save);
        }

        return layoutSet;
    }

    /**
     * Adds a default-flagged set and saves a scaled print page built from the given layout.
     */
    public static PageLayoutSet createScaledLayout(GroupAccess groupAccess, String formGuid, FormLayout displayLayout, double margin, double scale) {
        PageLayoutSet layoutSet = LayoutStore.addLayout(groupAccess, formGuid, defaultName, true, false);

        layoutSet.setScaledDefault(groupAccess, displayLayout, margin, true, scale);
        return layoutSet;
    }

    /**
     * The scaled margin is used for both margins on a fixed 612 by 792 print page; a JSONException
     * leaves the set unchanged.
     */
    public void setScaledDefault(GroupAccess groupAccess, FormLayout displayLayout, double margin, boolean save, double scale) {
        double scaledMargin = margin * scale;

        try {
            JSONObject defaultJson = displayLayout.toPdfJson(612, 792, scaledMargin, scaledMargin, scale);
            putAndSave(groupAccess, PageLayoutSet.defaultSizeKey, defaultJson, save);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the cached json only, so a set whose JSON has not been parsed yet prints "null" even
     * when jsonText holds data.
     */
    @Override
    public String toString() {
        try {
            return "Layout{" +
                    "mTitle='" + title + '\'' +
                    ", mJsonObject=" + (json == null ? "null" : json.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
            return "Layout{" +
                    "mTitle='" + title + '\'' +
                    ", mJsonObject= ERROR";
        }
    }
}
