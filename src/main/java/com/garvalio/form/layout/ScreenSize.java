/*
 * Describes screen sizes that a form layout can target. Each has a title, a description, a pixel
 * width and height, a density, and the density bucket that density falls in. A key built from
 * width, height and bucket suffix matches a size across lists, JSON pages and database rows. The
 * nested DeviceSize enum is a built-in catalog that becomes ScreenSize objects through
 * getDefaults, addMissing or saveDefaults. Instances also come from explicit values, a JSON page
 * or a database cursor. The static helpers write them through a ScreenSizeDao that they open
 * themselves and release in a finally block.
 */
package com.garvalio.form.layout;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.garvalio.database.DbUtils;
import com.garvalio.database.ScreenSizeDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenSize {

    final String title;
    final String description;
    final String key;
    final ScreenDensity densityBucket;
    final int width;
    final int height;
    final float density;
    final String sizeTitle;
    /**
     * Database id of this size's row: -1 for sizes built in memory, replaced by write with the id
     * dao.insert returns, or read from column 0 of a cursor.
     */
    long rowId;

    public static String formatSizeTitle(int width, int height, ScreenDensity densityBucket) {
        // Human label, e.g. width 720 and height 1280 give "720 x 1280 " followed by the bucket
        // suffix; Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%d x %d %s", width, height, densityBucket.getSuffix());
    }

    /**
     * Same numbers with no spaces, e.g. 720 and 1280 give "720x1280x" plus the bucket suffix;
     * parse reads the suffix back by splitting on x.
     */
    public static String formatKey(int width, int height, ScreenDensity densityBucket) {
        return String.format(Locale.US, "%dx%dx%s", width, height, densityBucket.getSuffix());
    }


    /**
     * Built-in catalog; each constant's constructor builds sizeTitle and key with the same helpers
     * ScreenSize uses, so catalog entries and stored sizes can be matched by key.
     */
    public enum DeviceSize {
        ORG_PHONE(320, 480, ScreenDensity.MDPI, "Original G1", "G1"),
        SMALL_PHONE(480, 800, ScreenDensity.HDPI, "Small Phone", "Galaxy S2, Lumia 900, Nexus S"),
        MED_PHONE1(720, 1280, ScreenDensity.XHDPI, "Medium Phone S3", "S3, Evo 4G, One X,Nexus, Xperia GX, Xperia ion, Nitro, Resound, Spectrum, Note II, Moto G & X"),
        MED_PHONE2(768, 1280, ScreenDensity.XHDPI, "Medium Phone N4", "Nexus 4"),
        MED_PHONE3(1080, 1920, ScreenDensity.XHDPI, "Medium Phone N5", "Nexus 5"),
        MED_PHONE4(1440, 2560, ScreenDensity.XX_HDPI, "Medium Phone S6, Pixel XL", "Galaxy S6, Google Pixel XL"),
        LARGE_PHONE2(1080, 1920, ScreenDensity.XXHDPI, "Large Phone S4", "Nexus 5"),
        LARGE_PHONE(800, 1280, ScreenDensity.TVDPI, "Large Phone", "Galaxy Note, Kindle F/HD7, Tab 8.9, Tab 10.1, Xoom, Nexus 7"),
        PIXEL(1080, 1920, ScreenDensity.X420, "Pixel & Pixel 2", "Google Pixel & Pixel 2"),
        PIXEL2_XL(1440, 2880, ScreenDensity.XX_HDPI, "Pixel 2 XL", "Google Pixel 2 XL"),
        PIXEL3(2160, 1080, ScreenDensity.X440, "Pixel 3", "Google Pixel 3"),
        PIXEL3_XL(2960, 1440, ScreenDensity.XX_HDPI, "Pixel 3 XL", "Google Pixel 3 XL"),
        PIXEL3a(2220, 1080, ScreenDensity.X440, "Pixel 3a", "Google Pixel 3a"),
        PIXEL3a_XL(2160, 1080, ScreenDensity.XX_HDPI, "Pixel 3a XL", "Google Pixel 3a XL"),
        PIXEL4(2280, 1080, ScreenDensity.X440, "Pixel 4", "Google Pixel 4"),
        PIXEL4_XL(3040, 1440, ScreenDensity.X537, "Pixel 4 XL", "Google Pixel 4 XL"),
        SAMSUNGS9(2960, 1440, ScreenDensity.X570, "Samsung S9", "Samsung S9"),
        SAMSUNGSS10(3040, 1440, ScreenDensity.X550, "Samsung S10", "Samsung S10"),
        SAMSUNGSS10E(2280, 1080, ScreenDensity.X438, "Samsung S10E", "Samsung S10E"),
        SAMSUNGSS10_PLUS(3040, 1440, ScreenDensity.X522, "Samsung S10 Plus", "Samsung S10 Plus"),
        SAMSUNGSS10_5G(1440, 3040, ScreenDensity.X505, "Samsung S10 5G", "Samsung S10 5G"),
        SMALL_TABLET1(600, 1024, ScreenDensity.MDPI, "Small Tablet", "WSVGA 7"),
        SMALL_TABLET2(800, 1280, ScreenDensity.MDPI, "Medium Tablet", "WXGA 10.1"),
        MED_TABLET(1200, 1920, ScreenDensity.XHDPI, "Medium Tablet N7", "Kingle F/HD 8.9/Nexus 7 (2013)"),
        LARGE_TABLET1(1536, 2048, ScreenDensity.XHDPI, "Large Tablet N9", "Nexus 9"),
        LARGE_TABLET2(1600, 2560, ScreenDensity.XHDPI, "Large Tablet N10", "Nexus 10"),
        PIXEL_C(2560, 1800, ScreenDensity.XHDPI, "Pixel C", "Google Pixel C Tablet");

        final String title;
        final String description;
        final int width;
        final int height;
        final ScreenDensity densityBucket;
        final String sizeTitle;
        public final String key;

        DeviceSize(int width, int height, ScreenDensity densityBucket, String title, String description) {
            this.title = title;
            this.description = description;
            this.width = width;
            this.height = height;
            this.densityBucket = densityBucket;
            this.sizeTitle = ScreenSize.formatSizeTitle(width, height, densityBucket);
            this.key = ScreenSize.formatKey(width, height, densityBucket);
            String.format(Locale.US, "%dx%dx%.2f", width, height, densityBucket.getScale());
        }

        /**
         * Changes only the list, not the database; because containsKey scans the list as it grows,
         * a later constant whose key equals an earlier one's is skipped too.
         */
        public static void addMissing(List<ScreenSize> cachedSizes) {
            for (DeviceSize size : values()) {
                if (!size.containsKey(cachedSizes)) {
                    cachedSizes.add(new ScreenSize(size));
                }
            }
        }

        public boolean containsKey(List<ScreenSize> cachedSizes) {
            for (ScreenSize screenSize : cachedSizes) {
                if (screenSize.key.equals(key)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Inserts one row for this constant with the bucket's scale as density and the caller's
         * index as sort_order; the id the DAO returns is not kept.
         */
        public void insert(ScreenSizeDao dao, int size_index) {
            ContentValues contentValues = new ContentValues();
            DbUtils.putStringOrNull(contentValues, "key", this.key);
            DbUtils.putStringOrNull(contentValues, "title", this.title);
            DbUtils.putStringOrNull(contentValues, "description", this.description);
            contentValues.put("width", this.width);
            contentValues.put("height", this.height);
            contentValues.put("density", this.densityBucket.getScale());
            contentValues.put("sort_order", size_index);
            dao.insert(contentValues);
        }
    }

    /**
     * The new size goes through save, so it comes back with its rowId set; the DAO is released
     * even if save throws.
     */
    public static ScreenSize create(String title, String description, int width, int height, float density) {
        ScreenSize screenSize = new ScreenSize(title, description, width, height, density);
        ScreenSizeDao dao = ScreenSizeDao.open();
        try {
            screenSize.save(dao);
        } finally {
            dao.release();
        }
        return screenSize;
    }

    /**
     * Returns null when the screenSize string does not parse into a bucket or when a required
     * field is missing.
     */
    public static ScreenSize fromJson(JSONObject object) {
        try {

            // Make sure we can parse this, otherwise return null
            ScreenDensity density = parse(object.getString("screenSize"));
            if (density != null) {
                // optString yields an empty string for a missing key, so a missing or empty
                // screenDescription both fall back to the raw screenSize string.
                String description = object.optString("screenDescription");
                if (TextUtils.isEmpty(description)) {
                    description = object.getString("screenSize");
                }
                // The density is the parsed bucket's scale, not a number from the JSON, and the
                // constructor then derives the bucket again from that scale.
                return new ScreenSize(object.getString("screenTitle"),
                        description, object.getInt("pageWidth"), object.getInt("pageHeight"), density.getScale());
            }

        } catch (JSONException e) {
            // A missing screenTitle, pageWidth, pageHeight or screenSize lands here, is printed,
            // and the method returns null.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * One unsaved ScreenSize per catalog constant, in declaration order, each with rowId -1.
     */
    public static List<ScreenSize> getDefaults() {
        ArrayList<ScreenSize> results = new ArrayList<>();
        for (DeviceSize deviceSize : DeviceSize.values()) {
            results.add(new ScreenSize(deviceSize));
        }

        return results;
    }

    /**
     * Uses sort_order 1, 2, 3 and so on in declaration order; objects from getDefaults are not
     * updated, so their rowId stays -1.
     */
    public static void saveDefaults() {
        ScreenSizeDao dao = ScreenSizeDao.open();
        try {
            int size_index = 1;
            for (DeviceSize size : DeviceSize.values())
                size.insert(dao, size_index++);
        } finally {
            dao.release();
        }
    }

    /**
     * A catalog entry has no exact density, so the bucket's scale stands as the density.
     */
    private ScreenSize(DeviceSize size) {
        this.key = size.key;
        this.title = size.title;
        this.description = size.description;
        this.width = size.width;
        this.height = size.height;
        this.densityBucket = size.densityBucket;
        this.sizeTitle = size.sizeTitle;
        this.density = densityBucket.getScale();
        rowId = -1;
    }

    /**
     * sizeTitle and key are built from the bucket ScreenDensity.fromDensity picks, so equal width
     * and height with densities in the same bucket give the same key.
     */
    public ScreenSize(String title, String description, int width, int height, float density) {
        this.title = title;
        this.description = description;
        this.width = width;
        this.height = height;
        this.density = density;
        this.densityBucket = ScreenDensity.fromDensity(density);
        this.sizeTitle = formatSizeTitle(width, height, densityBucket);
        this.key = formatKey(width, height, densityBucket);
        this.rowId = -1;
    }


    /**
     * Any part count other than three returns null, e.g. "720x1280x" splits into only two parts
     * because split drops trailing empty strings.
     */
    public static ScreenDensity parse(String screenSize) {
        String[] parts = screenSize.split("x");
        if (parts.length == 3) {
            return ScreenDensity.fromSuffix(parts[2]);
        }

        return null;
    }

    public double getDensity() {
        return density;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Multiplies the given value by the height and divides it by the density.
     */
    public int scaleHeight(float pixelSize) {
        // Example: pixelSize 0.5, height 1280 and density 2.0 give 640 / 2.0 = 320; the cast drops
        // any fraction toward zero.
        return (int) ((pixelSize * height) / density);
    }

    public String getKey() {
        return key;
    }

    public String getSizeTitle() {
        return sizeTitle;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Same formula as scaleHeight but with the width, e.g. pixelSize 0.5, width 720 and density
     * 2.0 give 180.
     */
    public int scaleWidth(float pixelSize) {
        return (int) ((pixelSize * width) / density);
    }

    /**
     * write must run first so that reorder gets the id of the row just inserted rather than -1 or
     * an older id.
     */
    public void save(ScreenSizeDao dao) {
        write(dao, 1);
        dao.reorder(rowId, 1);
    }

    /**
     * Always inserts and never updates, so writing one object twice makes two rows and rowId keeps
     * the last one; unlike DeviceSize.insert, this stores the exact density.
     */
    public void write(ScreenSizeDao dao, int sort_order) {
        ContentValues contentValues = new ContentValues();
        DbUtils.putStringOrNull(contentValues, "key", key);
        DbUtils.putStringOrNull(contentValues, "title", this.title);
        DbUtils.putStringOrNull(contentValues, "description", this.description);
        contentValues.put("width", this.width);
        contentValues.put("height", this.height);
        contentValues.put("density", this.density);
        contentValues.put("sort_order", sort_order);
        rowId = dao.insert(contentValues);
    }

    @Override
    public String toString() {
        return "ScreenSize{" +
                ", mTitle='" + title + '\'' +
                ", mSizeTitle='" + sizeTitle + '\'' +
                '}';
    }

    /**
     * Reads columns by position (0 row id, 2 title, 3 key, 4 description, 5 width, 6 height, 7
     * density, 1 unread), so the query must return them in that order.
     */
    public ScreenSize(Cursor cursor) {
        rowId = cursor.getLong(0);
        this.title = cursor.getString(2);
        this.description = cursor.getString(4);
        // The key is taken as stored, while sizeTitle is rebuilt from the bucket derived from the
        // stored density.
        this.key = cursor.getString(3);
        this.width = cursor.getInt(5);
        this.height = cursor.getInt(6);
        this.density = (float) cursor.getDouble(7);
        this.densityBucket = ScreenDensity.fromDensity(density);
        this.sizeTitle = formatSizeTitle(width, height, densityBucket);
    }
}
