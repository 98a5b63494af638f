/*
 * Keeps one process-wide weak reference to the current Activity and a table of pending requests,
 * each an RxJava AsyncSubject keyed by an int code. A caller registers a request, passes the code
 * on, and subscribes through getRequest. The answering side calls completeRequest, which emits the
 * single result and then removes the entry.
 */
package com.garvalio.commands;

import android.app.Activity;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class ActivityHolder {

    /**
     * Weak, so the holder never keeps an Activity alive; getActivity returns null once it is
     * collected or cleared.
     */
    private WeakReference<Activity> activity;
    private SparseArray<AsyncSubject<CommandResult>> requests = new SparseArray<>();

    private ActivityHolder() {
    }

    private static class Singleton {
        public static final ActivityHolder instance = new ActivityHolder();
    }

    public static ActivityHolder getInstance() {
        return ActivityHolder.Singleton.instance;
    }

    public void clearActivity() {
        activity = null;
    }

    /**
     * The key is the new subject's own hashCode.
     */
    public int registerRequest() {
        AsyncSubject<CommandResult> subject = AsyncSubject.create();
        int hashCode = subject.hashCode();
        requests.put(hashCode,subject);
        return hashCode;
    }

    public Observable<CommandResult> getRequest(int requestCode) {
        AsyncSubject<CommandResult> subject = requests.get(requestCode);
        return subject.asObservable();
    }

    public Activity getActivity() {
        return activity != null ? activity.get() : null;
    }

    /**
     * Requires a code that is registered and not yet completed. An AsyncSubject hands subscribers
     * only this last value, and only after onCompleted.
     */
    public void completeRequest(int requestCode, CommandResult commandResult) {
        AsyncSubject<CommandResult> subject = requests.get(requestCode);
        subject.onNext(commandResult);
        subject.onCompleted();
        requests.delete(requestCode);
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }
}
