/*
 * Process-wide registry of screen sizes, created lazily through a holder class, that keeps the
 * database list in cachedSizes. loadSizes fills the cache on demand. Each method that adds a row
 * sets the field back to null, so the next call reloads from ScreenSizeDao. All public methods are
 * synchronized on the instance, and only they call loadSizes.
 */
package com.garvalio.form.layout;

import android.os.Build;

import com.garvalio.common.FormRenderer;
import com.garvalio.database.ScreenSizeDao;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ScreenSizeManager {


    /**
     * Null means the list must be reloaded; otherwise getSizes hands out this same list object,
     * not a copy.
     */
    private List<ScreenSize> cachedSizes;

    private boolean containsKey(List<ScreenSize> cachedSizes, String key) {
        for (ScreenSize screenSize : cachedSizes) {
            if (screenSize.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    private ScreenSize createDeviceSize(int width, int height, float density) {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        ScreenSize screenSize = ScreenSize.create(model, manufacturer + ' ' + model, width, height, density);
        cachedSizes = null;
        return screenSize;
    }

    /**
     * When getAll returns null, the catalog defaults are used and also written to the database;
     * otherwise the missing catalog sizes are appended in memory only.
     */
    private List<ScreenSize> loadSizes() {

        if (cachedSizes == null) {
            cachedSizes = ScreenSizeDao.getAll();
            if (cachedSizes == null) {
                cachedSizes = ScreenSize.getDefaults();
                ScreenSize.saveDefaults();
            } else {
                ScreenSize.DeviceSize.addMissing(cachedSizes);
            }
        }
        return cachedSizes;
    }

    public static ScreenSizeManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Page keys are compared with size keys; only unknown keys whose page JSON parses are saved,
     * and the loop keeps the list it loaded at the start even after the field is cleared.
     */
    public synchronized void importSizes(PageLayoutSet pageLayoutSet) {
        List<ScreenSize> cachedSizes = loadSizes();
        ScreenSizeDao dao = ScreenSizeDao.open();
        try {

            Iterator<String> pkIter = pageLayoutSet.pageKeys();
            while (pkIter.hasNext()) {
                String key = pkIter.next();
                if (!containsKey(cachedSizes, key)) {
                    JSONObject jsonObject = pageLayoutSet.getPage(key);
                    ScreenSize screenSize = ScreenSize.fromJson(jsonObject);
                    if (screenSize != null) {
                        screenSize.save(dao);
                        this.cachedSizes = null;
                    }
                }
            }
        } finally {
            dao.release();
        }
    }

    public synchronized List<ScreenSize> getSizes() {
        return loadSizes();
    }

    /**
     * When no size matches the renderer's width, height and density bucket, a new one is saved,
     * named after the device model and manufacturer and carrying the renderer's exact density.
     */
    public synchronized ScreenSize getCurrentSize() {
        FormRenderer screenManager = FormRenderer.getInstance();
        List<ScreenSize> cachedSizes = loadSizes();
        String key = ScreenSize.formatKey(screenManager.getScreenWidth(), screenManager.getScreenHeight(), screenManager.getDensityScale());
        for (ScreenSize screenSize : cachedSizes) {
            if (screenSize.getKey().equals(key)) {
                return screenSize;
            }
        }
        return createDeviceSize(screenManager.getScreenWidth(), screenManager.getScreenHeight(), screenManager.getDensity());

    }

    /**
     * key must not be null because equals is called on it; defaultValue, possibly null, comes back
     * when no key matches.
     */
    public synchronized ScreenSize findSize(String key, ScreenSize defaultValue) {
        List<ScreenSize> cachedSizes = loadSizes();
        for (ScreenSize screenSize : cachedSizes) {
            if (key.equals(screenSize.getKey())) {
                return screenSize;
            }
        }
        return defaultValue;
    }

    /**
     * INSTANCE is built when getInstance first touches this class.
     */
    private static class Holder {
        public static final ScreenSizeManager INSTANCE = new ScreenSizeManager();
    }

    private ScreenSizeManager() {
    }

}
