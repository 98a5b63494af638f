/*
 * Holds the state one group of forms shares: its group access, a name resolver, an id counter, and
 * a data-set cache and loader that are only created when first needed. Most lookups check the
 * cache first, then fall back to the loader or FormManager, and end in refreshIfDirty, which
 * reloads a dirty data set from its database. The cache and loader can pass between activities:
 * putInIntent and storeCache register them in CacheRegistry and put the id in the intent. The
 * receiving constructors take them back by unregistering that id. Permission requests go through
 * the activity, which validates the view first when it can.
 */
package com.garvalio.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.core.util.Pair;

import com.garvalio.activities.BasePermissionActivity;
import com.garvalio.activities.ViewAsyncHelper;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.FormStore;
import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.CacheRegistry;
import com.garvalio.entry.DataSetCache;
import com.garvalio.entry.DataSetLoader;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.FormDataSet.LoadMode;
import com.garvalio.entry.FormDataSet.OpenMode;
import com.garvalio.form.items.LinkUtils.FormResolver;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;

public class GroupContext {

    public final GroupAccess       groupAccess;
    public final FormResolver settings;

    public final Context              context;

    /**
     * Starts at 1000, so the first nextId call returns 1001.
     */
    private final AtomicInteger idCounter = new AtomicInteger(1000);

    /**
     * Stays null until an ensure method creates it or loadCache fills it from the registry.
     */
    private DataSetLoader dataSetFactory;
    private DataSetCache dataSetCache;

    private ArrayList<String> debugCache = new ArrayList<>();

    /**
     * Creates no cache; the resolver comes from FormStore.
     */
    public GroupContext(Activity activity, GroupAccess groupAccess)  {
        this(activity, groupAccess, FormStore.getNameResolver());
    }

    /**
     * getActivity and confirm cast this context to Activity, so they need an Activity here.
     */
    public GroupContext(Context context, GroupAccess groupAccess)  {
        this.context = context;
        this.groupAccess = groupAccess;
        this.settings = FormStore.getNameResolver();
    }


    /*
    * Create a groupContext from activity and intent.
    * */
    public  static GroupContext fromIntent(Activity activity, Intent it, String groupName,
                                           boolean makeCache, int cacheId) {

        GroupContext groupContext;
        // When makeCache is true the caller's cacheId is used as given; otherwise it is replaced
        // by the intent's cacheId, or by a newly created registry entry.
        if(!makeCache) {  // take the cache id from the intent, or create one
            if(it.hasExtra("cacheId"))
                cacheId = it.getIntExtra("cacheId",0);
            else
                cacheId = CacheRegistry.getInstance().create(activity + " make It");
        }
        // A FormAccess from formAccessJson wins; when fromJson gives null, the parcelled
        // groupAccess is used, then one built by the database source from groupName.
        FormAccess fa = FormAccess.fromJson(it.getStringExtra("formAccessJson"));
        if (fa == null) {
            GroupAccess groupAccess =
                    (GroupAccess) it.getParcelableExtra("groupAccess");
            if (groupAccess == null) {
                groupAccess = DatabaseManager.getInstance().
                        getSource().makeGroupAccess(groupName);
                if (groupAccess == null) {
                    // When no group access can be found, the cache id is unregistered before
                    // returning null, so callers must handle null.
                    CacheRegistry.getInstance().unregister(cacheId, "GroupContext on Failure");
                    return null;
                }
            }
            // With useCache true, the constructor takes the registered cache by unregistering
            // cacheId.
            groupContext = new GroupContext(activity, groupAccess, true, cacheId, "makeGroupContext");
        } else
            groupContext = new GroupContext(activity, fa.groupAccess, true, cacheId, "makeGroupContext");

        return groupContext;
    }
    public GroupContext(Activity activity, FormAccess formAccess)  {
        this(activity, formAccess.groupAccess, FormStore.getNameResolver());
    }

    // with useCache, takes over the registered cache cacheId
    public GroupContext(Activity activity, GroupAccess groupAccess, boolean useCache, int cacheId, String hint) {
        this(activity, groupAccess, FormStore.getNameResolver());
        if (useCache) {
            // When nothing is registered under cacheId, loadCache only logs and both fields stay
            // null.
            loadCache(cacheId, hint);
        }
    }

    public GroupContext(Activity context, GroupAccess groupAccess, FormResolver settings) {
        this.context = context;
        this.groupAccess = groupAccess;
        this.settings = settings;
    }

    public GroupContext(Activity context, Intent intent) {
        this.context = context;
        if (intent.hasExtra("cacheId")) {
            int cacheId = intent.getIntExtra("cacheId", 0);
            // The cache is unregistered before groupAccess is checked, so the entry is already
            // taken if the exception below is thrown.
            loadCache(cacheId, context.toString());
        }
        groupAccess =
                (GroupAccess) intent.getParcelableExtra("groupAccess");

        if (groupAccess == null)
            throw new IllegalArgumentException("GroupContext requires groupAccess");
        this.settings = FormStore.getNameResolver();
    }

    /**
     * The copy keeps the same groupAccess but gets a fresh cache that uses the prior context's
     * data sets as its fallback. The loader is not carried over, and a prior context with no cache
     * gives a copy with none.
     */
    public static GroupContext copy(GroupContext prior){
        GroupContext groupContext = new GroupContext(prior.getActivity(), prior.groupAccess);
        groupContext.restoreDataSets(prior.getDataSetMap());
        return groupContext;
    }
    private void restoreDataSets(Map<String, FormDataSet> fallbackMap){
        if(fallbackMap != null) {
            DataSetCache cache = ensureDataCache();
            cache.setFallback(fallbackMap);
        }
    }
    /**
     * When the activity is a ViewAsyncHelper, the view is validated without blocking, then the
     * permission is requested on the main thread. Otherwise the view just takes focus. Either way
     * the activity must be a BasePermissionActivity.
     */
    public static Single<Boolean> focusAndConfirm(Activity activity, View view, String permission, String message) {
        if(activity instanceof ViewAsyncHelper)
            return ((ViewAsyncHelper) activity).validateView(view).
               observeOn(AndroidSchedulers.mainThread()).
               flatMap(item -> ((BasePermissionActivity)activity).requestPermissionWithMessage(permission, message));
        else {
            view.requestFocus();
            return ((BasePermissionActivity) activity).requestPermissionWithMessage(permission, message);
        }
    }

    private FormDataSet refreshIfDirty(FormDataSet dataSet, LoadMode mode, int result) {
        // The mode is checked before the null test, so an invalid mode throws even when dataSet is
        // null.
        if (!mode.valid)
            throw new IllegalArgumentException("getOrMakeDataSetFromAll invalid Load " + mode);

        if (dataSet != null && dataSet.isDirty()) {                                   // if the dataset is not in synce with the database
            long recId = dataSet.getRecId();
            // Only record ids of 1 or more are reloaded; a dirty set with recId 0, -1 or -2 is
            // returned unchanged.
            if (recId >= 1L) {                                 // and it is supposed to have a record 
                // A session is opened from the data set's own form details for the reload and
                // closed after it, under the same tag.
                DbSession session = dataSet.getFormDetails().getFormAccess("GroupContext.checkDirty");
                // then refresh it
                dataSet.loadRecordFromDb(this, session.getDb(), recId, mode, result);
                session.close("GroupContext.checkDirty");
            }
        }
        return dataSet;
    }

    /**
     * Looks the set up by table name only, creating an empty cache if needed. A miss throws
     * ValueMessageException carrying formName, and a hit is refreshed with LOAD_ALL_FIELDS.
     */
    private FormDataSet getDataSetOrThrow(String tableName,
                                          String formName,
                                          int result) throws ValueMessageException {
        FormDataSet dataSet = ensureDataCache().findByName(tableName);
        if (dataSet == null)
            throw new ValueMessageException(formName);
        refreshIfDirty(dataSet, LoadMode.LOAD_ALL_FIELDS, result);
        return dataSet;
    }


    private DataSetCache ensureDataCache() {
        if (dataSetCache == null)
            dataSetCache = new DataSetCache();
        return dataSetCache;
    }

    private Map<String,FormDataSet> getDataSetMap(){
        // Gives null when no cache was ever made, which restoreDataSets treats as nothing to
        // restore.
        return dataSetCache!= null? dataSetCache.getAll(): null;
    }
    private DataSetLoader ensureDataSetFactory() {
        if (dataSetFactory == null)
            dataSetFactory = new DataSetLoader();
        return dataSetFactory;
    }

    /**
     * Resolves the FormDb for a table through FormManager, converting GUIDs without remotes and
     * ignoring errors. It can return null, which fetchDataSet cases 2 and 4 check.
     */
    private FormDb findRecord(String tableName) {
        return FormManager.getInstance().
                loadCached(this, tableName, FormManager.defaultProgress,
                        FormDb.GuidMode.CONVERT_GUID_NO_REMOTES, FormDb.ErrorMode.IGNORE_ERRORS,
                        FormManager.defaultList);
    }

    private void loadCache(int cacheId, String hint){
        // Unregistering both removes the entry and returns it: first holds the loader, second the
        // cache. Both replace the current fields.
        Pair cache = CacheRegistry.getInstance().unregister(cacheId, hint);
        if (cache != null) {
            dataSetFactory = (DataSetLoader) cache.first;
            dataSetCache = (DataSetCache) cache.second;
        } else {
            Log.d("SF", "GroupContext.loadCache did not have cache for " + cacheId);
        }
    }

    private FormDataSet makeDataSet(FormDb form, long recId, int result, String logHint) {
        // -1 is allowed and is what fetchDataSet passes for a new record; -2 or lower throws.
        if (recId < -1L)
            throw new IllegalArgumentException("getMakeDataSet invalid Rec Id" + recId);
       
         FormDataSet dataSet = ensureDataSetFactory().getOrLoad(this,form,recId,LoadMode.LOAD_ALL_FIELDS, result, logHint);
        refreshIfDirty(dataSet, LoadMode.LOAD_ALL_FIELDS, result);
        return dataSet;
    }

    //                                   GROUP CONTEXT PUBLIC METHODS

    public int nextId() { return idCounter.incrementAndGet(); }

    /**
     * Does nothing when no cache exists; discardDataSet follows the same rule.
     */
    public void removeDataSet(String tableName) {
        if (dataSetCache != null)
            dataSetCache.pop(tableName);
    }
    public void discardDataSet(String tableName) {
        if (dataSetCache != null)
            dataSetCache.popAndDiscard(tableName);
    }

    public void forget(String tableName) {
        // Unlike removeDataSet, this creates the cache first if it is missing.
        ensureDataCache().push(tableName);
    }

    public void putInIntent(Intent intent, boolean dupCache, String hint) {
        intent.putExtra("groupAccess", groupAccess);
        // groupAccess is always put in the intent. A cacheId is added only when dupCache is set
        // and a loader or cache exists, and it registers this context's current objects.
        if (dupCache && (dataSetFactory != null || dataSetCache != null))
            intent.putExtra("cacheId", storeCache("putInIntent " + hint));
    }

    public void setRecordId(String tableName, long recId) {
        if (dataSetCache != null)
            dataSetCache.removeByVersion(tableName, recId);
    }

    public boolean putDataSet(FormDataSet dataSet, int dataSetLoad, int result, String hint) {
        return ensureDataCache().put2(dataSet, dataSetLoad, result, hint);
    }

    /**
     * Either field may be null here; the registry receives both as they are.
     */
    public int storeCache(String hint) {
        return CacheRegistry.getInstance().register(dataSetFactory, dataSetCache, hint);
    }

    public void cacheDataSet(FormDb form, int dataSetLoad, int result, String hint) {
        // Reuses the set cached under the table name, or else opens the form's record. It is
        // stored with put2 without a dirty check.
        FormDataSet dataSet = ensureDataCache().findByName(form.getTableName());
        if (dataSet == null)
            dataSet = form.openRecord(this, OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList, hint);
        ensureDataCache().put2(dataSet, dataSetLoad, result, hint);
    }

    public void clearCache() {
        if (dataSetCache != null)
            dataSetCache.clear();
    }

    public Intent newIntent(Class openCls) {
        Intent intent = new Intent(context, openCls);
        // Never carries a cache, whatever this context holds.
        putInIntent(intent, false, "ignore");
        return intent;
    }

    public Intent newIntentWithCache(Class openCls, boolean dupCache, String hint) {
        Intent intent = new Intent(context, openCls);
        putInIntent(intent, dupCache, hint);
        return intent;
    }

    public Intent newIntentDuplicate(Class openCls) {
        Intent intent = new Intent(context, openCls);
        intent.putExtra("groupAccess", groupAccess);
        if (dataSetCache != null) {
            // The receiver gets its own copy of the cache and no loader, so after loadCache its
            // loader is created fresh on first use.
            DataSetCache duplicate = DataSetCache.copy(dataSetCache);
            int id = CacheRegistry.getInstance().register(null, duplicate, "DupDatacache");
            intent.putExtra("cacheId",id);
        }
        return intent;
    }

    public Single<Boolean> confirm(View view, String permission, String message) {
        return focusAndConfirm(getActivity(), view, permission, message);
    }


    public Activity getActivity() {
        return (Activity)context;
    }

    public FormDataSet getDataSet(FormDb form, int result) throws ValueMessageException {
        // getDataSetOrThrow has already refreshed the set; this second refresh runs on the same
        // object.
        FormDataSet dataSet = getDataSetOrThrow(form.getTableName(), form.getName(), result);
        refreshIfDirty(dataSet, LoadMode.LOAD_ALL_FIELDS, result);
        return dataSet;
    }

    /* dataSetLoad: 1 must be cached, 2 made if not cached, 3 current or made, 4 newly opened record */
    public FormDataSet fetchDataSet(String tableName, String formName, int dataSetLoad, int result, String hint) throws ValueMessageException {
        // Case 2 falls back on a cache miss to a new record (recId -1), or returns null when the
        // form cannot be resolved. Case 3 uses peekCurrent instead of findByName. Case 4 bypasses
        // the cache and always opens a fresh record, which it does not store.
        switch (dataSetLoad) {
            case 1:
                FormDataSet dataSet = getDataSetOrThrow(tableName,formName,result);
                refreshIfDirty(dataSet, LoadMode.LOAD_ALL_FIELDS, result);
                return dataSet;

            case 2:
                try {
                    FormDataSet dataSet2 = getDataSetOrThrow(tableName,formName,result);
                    refreshIfDirty(dataSet2, LoadMode.LOAD_ALL_FIELDS, result);
                    return dataSet2;
                } catch (ValueMessageException exception) {
                    FormDb form = findRecord(tableName);
                    if (form != null) {
                        FormDataSet dataSet3 = makeDataSet(form, -1L, result, hint);
                        refreshIfDirty(dataSet3, LoadMode.LOAD_ALL_FIELDS, result);
                        return dataSet3;
                    }
                    return null;
                }

            case 3:
                FormDataSet dataSet4 = ensureDataCache().peekCurrent(tableName);
                if(dataSet4 == null) {
                    FormDb form = findRecord(tableName);
                    dataSet4 = makeDataSet(form, -1L, result, hint);
                }
                refreshIfDirty(dataSet4, LoadMode.LOAD_ALL_FIELDS, result);
                return dataSet4;

            case 4:
                FormDb formDb = findRecord(tableName);
                if (formDb == null)
                    throw new ValueMessageException(formName);
                FormDataSet formDataSet = formDb.openRecord(this, OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList, hint);
                refreshIfDirty(formDataSet, LoadMode.LOAD_ALL_FIELDS, result);
                return formDataSet;

            default:
               throw new IllegalArgumentException("GroupContext.getCurDataSet invalid dataSetLoad " + dataSetLoad);
       }
   }
  public FormDataSet getCachedDataSet(String tableName, int hash, int result) {
      // Gives null when there is no cache or no match; refreshIfDirty accepts null.
      FormDataSet dataSet = dataSetCache != null ? dataSetCache.findByNameAndHash(tableName, hash) : null;
      refreshIfDirty(dataSet,LoadMode.LOAD_ALL_FIELDS, result);
      return dataSet;
    }

    public FormDataSet getDataSetByName(String tableName, int result) {
        FormDataSet dataSet = dataSetCache != null ? dataSetCache.findByName(tableName) : null;
        refreshIfDirty(dataSet,LoadMode.LOAD_ALL_FIELDS, result);
        return dataSet;
    }

    public String getGroupName(){
        // The group name returned is the access's guid.
        return groupAccess.guid;
    }

    /**
     * Here result serves as the cache index for the lookup and as the load code for put2, while
     * Integer.MAX_VALUE is what is passed on as the result.
     */
    public FormDataSet getDataSetForRecord(FormDb form, long recId, int result, String logHint) {
        FormDataSet dataSet;
        String tableName = form.getTableName();
        DataSetCache cache = ensureDataCache();
        dataSet = cache.findByNameAndIndex(tableName, result);
        if (dataSet != null) {
            // For example, a cached set holding recId 5 that is asked for recId 7 reloads record 7
            // in place, so callers sharing that object see the change.
            if (dataSet.getRecId() != recId)
                dataSet.loadRecord(this, recId, LoadMode.LOAD_ALL_FIELDS, Integer.MAX_VALUE);
            return refreshIfDirty(dataSet, LoadMode.LOAD_ALL_FIELDS, Integer.MAX_VALUE);
        }
        dataSet = ensureDataSetFactory().getOrLoad(this, form, recId, LoadMode.LOAD_ALL_FIELDS_RETURNING,
                Integer.MAX_VALUE, logHint);
        // On a miss the loaded set is cached, unlike in getOrMakeDataSet, which does not store
        // what it loads.
        ensureDataCache().put2(dataSet, result, Integer.MAX_VALUE, logHint);
        return refreshIfDirty(dataSet, LoadMode.LOAD_ALL_FIELDS_RETURNING, Integer.MAX_VALUE);
    }

    public FormDataSet getOrMakeDataSet (FormDb form, int dataSetLoad, LoadMode load, long recId, int result,
                                            String logHint) {
        FormDataSet dataSet;
        if (!load.valid)
            throw new IllegalArgumentException("getOrMakeDataSetFromAll invalid Load " + load);

        DataSetCache cache = ensureDataCache();
        String tableName = form.getTableName();
        // byName matches on table name and index only; otherwise findExact also matches on recId.
        if (load.byName) {
            dataSet = cache.findByNameAndIndex(tableName, dataSetLoad);
        } else {
            dataSet = cache.findExact(tableName, dataSetLoad, recId);
        }
        if (dataSet != null) {
            // -2 on a cached set forces a reload even when recId also equals -2.
            if (dataSet.getRecId() == -2L || dataSet.getRecId() != recId) {
                if (recId == -1L) {
                    // Target -1 clears the set to an empty record without updating the UI, rather
                    // than reading the database.
                    dataSet.clearRecord(this, BaseField.UpdateMode.NO_UPDATE_UI, result);
                } else {
                    DbSession session = form.getDatabaseManager().getFormAccess("DataSetCache");
                    dataSet.loadRecordFromDb(this, session.getDb(), recId, load, result);
                    session.close("DataSetCache");
                }
            }
        } else {
            dataSet = ensureDataSetFactory().getOrLoad(this, form, recId, load, result, logHint);
        }
        return refreshIfDirty(dataSet, load, result);
    }
    /**
     * Skips the cache entirely and always asks the loader.
     */
    public FormDataSet makeNewDataSet(FormDb form, long recId, LoadMode load, int result, String logHint) {
         FormDataSet dataSet = ensureDataSetFactory().getOrLoad(this,form,recId,load, result, logHint);
         refreshIfDirty(dataSet, load, result);
        return dataSet;
    }


    public String getResourceString(int id) {
        // Looks the id up through the stored context's resources.
        return context.getString(id);
    }
}
