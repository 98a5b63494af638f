package com.garvalio.commands;

import android.app.Activity;
import android.util.SparseArray;

import f.c_2;
import f.r.a;

import java.lang.ref.WeakReference;

/**
 * Process-wide holder. The current activity is held weakly, so it is not kept alive. Pending
 * request results are keyed by request code.
 */
public class ActivityHolder {

    private WeakReference<Activity> activity;
    private SparseArray<a<CommandResult>> requests = new SparseArray<>();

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
     * The request code is the stored object's hash code. completeRequest removes the entry, so a
     * code can be completed only once.
     */
    public int registerRequest() {
        a<CommandResult> subject = a.T();
        int hashCode = subject.hashCode();
        requests.put(hashCode,subject);
        return hashCode;
    }

    public c_2<CommandResult> getRequest(int requestCode) {
        a<CommandResult> subject = requests.get(requestCode);
        return subject.a();
    }

    public Activity getActivity() {
        return activity != null ? activity.get() : null;
    }

    public void completeRequest(int requestCode, CommandResult commandResult) {
        a<CommandResult> subject = requests.get(requestCode);
        subject.g(commandResult);
        subject.e();
        requests.delete(requestCode);
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }
}
