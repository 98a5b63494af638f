/*
 * Keeps one process-wide cache of loaded FormDb objects and offers blocking, Rx and AsyncTask ways
 * to fill it. Each loader looks the form up in formCache under a lock on the map; if it is absent,
 * the loader opens it with FormStore.openForm, caches it and runs loadFields. Then, when the
 * GuidMode's keepsRemotes is true, the loader runs processMetaData outside the lock, whether the
 * form was cached or not. Callers holding an id or guid go through FormStore.findFormGuid first,
 * while loadAndCache and loadOnBackground expect the resolved guid. Entries are removed only by
 * clearCache and removeFromCache.
 */
package com.garvalio.data;

import android.text.TextUtils;

import com.garvalio.database.FormStore;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.form.items.FormController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;

public class FormManager {
    /**
     * Every read and write is inside synchronized(formCache), which also serializes form opening
     * in the blocking loaders.
     */
    private HashMap<String, FormDb> formCache = new HashMap<>();

    public enum ShowMode {SHOW, DONT_SHOW};
    /**
     * Null constants passed where a caller has no progress subject or warnings list, as
     * loadNoRemotes does with defaultList.
     */
    public static final BehaviorSubject<ProgressEvent> defaultProgress = null;
    public static final ArrayList<String> defaultList = null;

    private FormManager() {}

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization gives thread-safe one-time construction.
     */
    private static class InstanceHolder {
        public static final FormManager instance = new FormManager();
    }

    public static FormManager getInstance() {
        return InstanceHolder.instance;
    }

    public void clearCache() {
        synchronized (formCache) {
            formCache.clear();
        }
    }

    public void removeFromCache(String formGuid) {
        synchronized (formCache) {
            formCache.remove(formGuid);
        }
    }

    private FormController loadWrapped(GroupContext context, String formIdOrGuid, BehaviorSubject<ProgressEvent> progress,
                                             FormDb.GuidMode convertMode, FormDb.ErrorMode errorMode, ArrayList<String> warnings) {
        // A null warnings list becomes a fresh one, so loadCached and FormController.openForm
        // never get null from here.
        if(warnings == null) {
            warnings = new ArrayList<>();
        }

        FormDb formDb = loadCached(context, formIdOrGuid, progress, convertMode, errorMode, warnings);
        if(formDb != null) {
            return FormController.openForm(context, formDb, false, warnings);
        }
        return null;
    }

    public FormController loadWithSetup(GroupContext context, String formGuid, BehaviorSubject<ProgressEvent> progress,
                                             FormDb.ErrorMode errorMode, ArrayList<String> warnings) {
        if(warnings == null) {
            warnings = new ArrayList<>();
        }

        // formGuid goes straight to loadAndCache without findFormGuid, so it must already be the
        // resolved guid.
        FormDb formDb = loadAndCache(context, formGuid, progress, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, errorMode, warnings);
        if(formDb != null) {
            return FormController.openForm(context, formDb, false, warnings);
        }
        return null;
    }

    public FormDb loadNoRemotes(GroupContext mContext, String formIdOrGuid) {
        return loadCached(mContext, formIdOrGuid, null, FormDb.GuidMode.CONVERT_GUID_NO_REMOTES, FormDb.ErrorMode.IGNORE_ERRORS, defaultList);
    }

    public FormDb loadCached(GroupContext context, String formIdOrGuid, BehaviorSubject<ProgressEvent> progress,
                             FormDb.GuidMode convertMode, FormDb.ErrorMode errorMode, ArrayList<String> warnings) {

        // Resolves the id or guid before taking the lock; an empty result skips opening and
        // returns null, though the cache is still probed with it first.
        String id = FormStore.findFormGuid(context.groupAccess.sysAccess, formIdOrGuid);
        synchronized (formCache) {
            FormDb formDb = formCache.get(id);
            if (formDb != null)
                return formDb;
        }
        if (!TextUtils.isEmpty(id)) {
            return loadAndCache(context, id, progress, convertMode, errorMode, warnings);
        }
        return null;
    }

    public FormDb loadSetup(GroupContext groupContext, String s) {
        return loadAndCache(groupContext, s, null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES,  FormDb.ErrorMode.IGNORE_ERRORS, null);
    }

    public FormDb loadAndCache(GroupContext context, String id, BehaviorSubject<ProgressEvent> progress,
                               FormDb.GuidMode convertMode, FormDb.ErrorMode errorMode, ArrayList<String> warnings) {

        FormDb formDb = null;
        synchronized (formCache) {
            formDb = formCache.get(id);
            if (formDb == null) {
                // loadFields runs while the lock is held, so every other cache access waits until
                // this form's fields are loaded.
                formDb = FormStore.openForm(context.groupAccess, id);
                if (formDb != null) {
                    // Cached under the requested id, while loadByLocalId and loadOnBackground
                    // cache under formDb.getFormId().
                    formCache.put(id, formDb);
                    formDb.loadFields(context, progress, convertMode);
                }
            }
        }
        // Runs on cache hits too, so metadata processing repeats on each load with a
        // remotes-keeping mode.
        if(formDb != null && convertMode.keepsRemotes) {
            formDb.processMetaData(context, errorMode, warnings);
        }
        return formDb;
    }
    public FormDb loadByLocalId(GroupContext context, long localId, BehaviorSubject<ProgressEvent> progress,
                                FormDb.GuidMode convertMode, FormDb.ErrorMode errorMode, ArrayList<String> warnings) {
        // The local row id is mapped to its sync guid, which is the cache key looked up below.
        String guid = FormStore.getSyncIdById(context.groupAccess, localId);

        FormDb formDb = null;
        synchronized (formCache) {
            formDb = formCache.get(guid);
            if (formDb == null) {
                formDb = FormStore.openForm(context.groupAccess, guid);
                if (formDb != null) {
                    formCache.put(formDb.getFormId(), formDb);
                    formDb.loadFields(context, progress, convertMode);
                }
            }
        }
        if(formDb != null && convertMode.keepsRemotes) {
            formDb.processMetaData(context, errorMode, warnings);
        }
        return formDb;
    }

    /**
     * Package-private worker behind FormLoadTask and loadAsync; it blocks, so those callers run it
     * off the main thread.
     */
    FormDb loadOnBackground(GroupContext context, String id, BehaviorSubject<ProgressEvent> progress,
                               FormDb.GuidMode convertMode, FormDb.ErrorMode errorMode, ArrayList<String> warnings) {
        FormDb formDb = null;
        synchronized (formCache) {
            formDb = formCache.get(id);
            if (formDb == null) {
                formDb = FormStore.openForm(context.groupAccess, id);
                if (formDb != null) {
                    formCache.put(formDb.getFormId(), formDb);
                    formDb.loadFields(context, progress, convertMode);
                }
            }
        }
        if(formDb != null && convertMode.keepsRemotes) {
            formDb.processMetaData(context, errorMode, warnings);
        }
        return formDb;
    }

    public Observable<FormDb> loadAsync(final GroupContext context, final String id, final BehaviorSubject<ProgressEvent> progress,
                                  final FormDb.GuidMode convertMode, final FormDb.ErrorMode errorMode,
                                  final ArrayList<String> warnings) {
        // fromCallable defers the load until subscription and runs it on the io scheduler; each
        // subscriber triggers its own call, with the cache sparing repeated opens.
        return Observable.fromCallable(new Callable<FormDb>() {
            public FormDb call() {
                return FormManager.this.loadOnBackground(context, id, progress, convertMode, errorMode, warnings);
            }
        }).subscribeOn(Schedulers.io());
    }

    public interface LoadCallback {
        Object onLoading(FormDb formDb);
        void onLoaded(FormDb formDb, Object loadResult);
    }

    public void startLoadTask(GroupContext context, String id, ShowMode show, FormDb.GuidMode convertMode, FormDb.ErrorMode errorMode,
                              ArrayList<String> warnings, LoadCallback callback) {

        FormLoadTask task = new FormLoadTask(context, show, convertMode, callback);
        // The argument order must match the casts in FormLoadTask.doInBackground: id, errorMode,
        // warnings.
        task.execute(id, errorMode, warnings);
    }

    /**
     * A cached form is emitted immediately. Otherwise a FormLoadTask is started and the subject
     * emits the form and completes once onLoaded fires, or emits null and completes when the load
     * yields null.
     */
    public Observable<FormDb> loadAsyncWithCallback(final GroupContext context, final String id, final ShowMode showDialogs) {
        // defer makes the cache check happen per subscription, and subscribing on the main thread
        // lets FormLoadTask build its dialog and call execute there, as ProgressDialog and
        // AsyncTask need.
        return Observable.defer(new Func0<Observable<FormDb>>() {
            @Override
            public Observable<FormDb> call() {
                FormDb formDb = null;
                synchronized (formCache) {
                    formDb = formCache.get(id);
                }
                if(formDb != null) {
                    return Observable.just(formDb);
                }
                // An AsyncSubject emits only its last value and only after completion, to early
                // and late subscribers alike, so the caller gets the form once the task ends.
                final AsyncSubject subject = AsyncSubject.create();
                final ArrayList<String> warnings = new ArrayList<>();
                final FormDb.ErrorMode errorMode = FormDb.ErrorMode.MAIN_SHOW_ERRORS;
                new FormLoadTask(context, showDialogs,
                        FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, new FormManager.LoadCallback() {
                            @Override
                            public Object onLoading(FormDb formDb) {
                                return null;
                            }

                            @Override
                            public void onLoaded(FormDb formDb, Object loadResult) {
                                if(null != formDb) {
                                    // With MAIN_SHOW_ERRORS, metadata is processed here on the
                                    // main thread after loadOnBackground has finished, and
                                    // warnings collect into this subscription's own list.
                                    formDb.processMetaData(context, errorMode, warnings);
                                }

                                synchronized (formCache) {
                                    formCache.put(formDb.getFormId(), formDb);
                                }

                                subject.onNext(formDb);
                                subject.onCompleted();
                            }
                        }) {
                    // onLoaded is not called for a null form, so the subject ends here with it.
                    @Override
                    protected void onPostExecute(FormDb formDb) {
                        super.onPostExecute(formDb);
                        if(formDb == null) {
                            subject.onNext(null);
                            subject.onCompleted();
                        }
                    }
                }.execute(id, errorMode, warnings);
                return subject;
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public Single<FormDb> loadFormRx(final GroupContext context, final String formIdOrGuid) {
        // The guid lookup runs on the computation scheduler; an empty result throws, which reaches
        // the subscriber as an error of the Single.
        return Observable.fromCallable(() -> FormStore.findFormGuid(context.groupAccess.sysAccess, formIdOrGuid))
                .flatMap(formGuid -> {
                    if(TextUtils.isEmpty(formGuid)) {
                        throw new IllegalArgumentException("Form Guid not Found");
                    }
                    return loadFormSingle(context, formGuid).toObservable();
                    }
                ).toSingle().subscribeOn(Schedulers.computation());
    }

    public Single<FormDb> loadFormSingle(GroupContext context, String formGuid) {
        return Single.fromCallable(() -> {
            FormDb formDb = null;
            synchronized (formCache) {
                formDb = formCache.get(formGuid);
            }
            if(formDb != null) {
                return formDb;
            }

            // Unlike the blocking loaders, this open happens outside the lock, and the form is
            // cached before loadFields runs, so another caller can take it from the cache while
            // its fields are still loading.
            formDb = FormStore.openForm(context.groupAccess, formGuid);
            if (formDb != null) {
                synchronized (formCache) {
                    formCache.put(formDb.getFormId(), formDb);
                }
                formDb.loadFields(context, null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES);
            }
            // keepsRemotes is read from the fixed SETUP_REMOTES mode, so this branch matches what
            // loadAndCache does for that mode.
            if(formDb != null && FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES.keepsRemotes) {
                ArrayList<String> warnings = new ArrayList<>();
                formDb.processMetaData(context, FormDb.ErrorMode.MAIN_SHOW_ERRORS, warnings);
            }
            return formDb;
        }).subscribeOn(Schedulers.computation());
    }

    public List<String> listRemotes(GroupContext groupContext, String guid) {
        FormController formController = loadWrapped(groupContext, guid, null,
                FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, FormDb.ErrorMode.IGNORE_ERRORS, null);
        if(formController != null) {
            // Returns null when the guid resolves to no form; otherwise it returns the field names
            // of the opened controller.
            return formController.getFieldNames();
        }
        return null;
    }
}
