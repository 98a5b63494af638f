/*
 * Runs picker lookups on a ThreadManager worker and hands the outcome back through a Handler,
 * either as a PickerAdapter from a Searcher or as a list of items from a SuggestionProvider,
 * depending on which constructor was used. request decides per call whether to answer at once with
 * nothing, run the searcher with a null query, or queue the chosen task with the query. Both tasks
 * read the shared query field and post to one ResultHandler, which calls the currently attached
 * ResultListener and releases adapters that no listener receives.
 */
package com.garvalio.adapters;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garvalio.common.ThreadManager;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.BaseField;
import com.garvalio.views.listBox.ListBoxItem;

import java.lang.ref.WeakReference;
import java.util.List;

/*
 * A class which handles asynchronous loading of result which response quickly to requests to change the user's selection.
 * Example:  loading a picker list.
 */
public class AsyncSearch {

    /**
     * Written by request and read by the worker tasks, so a task that starts after a later request
     * searches the newer text.
     */
    private CharSequence query;
    private final GroupContext anchor;
    /**
     * Only one of searcher and provider is set, by whichever constructor ran; request uses
     * provider != null to choose the list path.
     */
    private Searcher searcher;
    private SuggestionProvider provider;
    private int minLength;
    private Validator checker;
    /**
     * Created on the first request that queues a task and reused afterward; as a Handler built
     * with no Looper argument, it handles messages on the Looper of the thread that created it.
     */
    private ResultHandler requestFilter;

    /**
     * Runs on a worker thread; null or empty suggestions become message 3 in postList.
     */
    private Runnable filterTask = new Runnable() {

        @Override
        public void run() {
            List<? extends ListBoxItem> items = provider.suggest(query);
            requestFilter.postList(items);
        }
    };

    /**
     * Runs on a worker thread; the searcher's callback forwards the adapter to postResult, which
     * turns it into message 2 or 4.
     */
    private Runnable loadTask = new Runnable() {

        @Override
        public void run() {
            searcher.search(anchor, query, new ResultCallback() {

                @Override
                public void onResult(PickerAdapter result) {
                    requestFilter.postResult(result);
                }
            });
        }
    };

    public AsyncSearch(GroupContext anchor, int minLength, Searcher searcher, Validator checker) {
        this.anchor = anchor;
        this.minLength = minLength;
        this.searcher = searcher;
        this.checker = checker;
    }

    public AsyncSearch(GroupContext anchor, int minLength, SuggestionProvider provider, Validator checker) {
        this.anchor = anchor;
        this.minLength = minLength;
        this.provider = provider;
        this.checker = checker;
    }

    /**
     * With an empty query, minLength 0 and no provider, the searcher runs with a null query; a
     * null query or one shorter than minLength is answered at once on the calling thread with
     * null; otherwise the query is stored and a task is queued. For minLength 3, "ab" gets null
     * immediately while "abc" is searched. With a provider and minLength 0, an empty query reaches
     * the last branch and is passed to suggest.
     */
    public void request(ResultListener listener, CharSequence query) {

        if (TextUtils.isEmpty(query) && minLength == 0 && provider == null) {

            if (requestFilter == null)
                requestFilter = new ResultHandler();
            // Attaching replaces any earlier listener, so results still arriving from an earlier
            // task go to this one.
            requestFilter.attach(listener);
            this.query = null;
            ThreadManager.getInstance().execute(loadTask);

        } else if (query == null || query.length() < minLength) {

            if (provider != null) {
                listener.onItems(null);
            } else {
                listener.onSingle(null);
            }

        } else {

            if (requestFilter == null)
                requestFilter = new ResultHandler();
            requestFilter.attach(listener);
            this.query = query;

            if (provider != null) {
                ThreadManager.getInstance().execute(filterTask);
            } else {
                ThreadManager.getInstance().execute(loadTask);
            }
        }
    }

    /**
     * Returns false when no Validator was given.
     */
    public boolean validate(int which, Object value, BaseField.UpdateMode updateMode) {
        if (checker != null) {
            return checker.validate(which, value, updateMode);
        }
        return false;
    }

    // message codes: 1 = item list, 2 = adapter result, 3 = no items, 4 = no adapter result
    private static class ResultHandler extends Handler {

        /**
         * Held weakly so a pending search does not keep the listener alive; handleMessage copes
         * with it having been collected.
         */
        private WeakReference<ResultListener> listener;

        /**
         * Called from the searcher's callback; a null adapter becomes message 4.
         */
        void postResult(PickerAdapter result) {

            if (result != null) {

                // An empty adapter is released here and reported as no adapter result.
                if (result.getCount() > 0) {
                    sendMessage(this.obtainMessage(2, result));
                } else {
                    result.release();
                    sendMessage(this.obtainMessage(4));
                }

            } else {

                sendMessage(this.obtainMessage(4));
            }
        }

        void postList(List<? extends ListBoxItem> items) {
            if (items != null && items.size() > 0) {
                sendMessage(this.obtainMessage(1, items));
            } else {
                sendMessage(this.obtainMessage(3));
            }
        }

        public void attach(ResultListener listener) {
            this.listener = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg) {

            // Null when the listener was collected; an adapter from message 2 is then released
            // instead of delivered, and other messages are dropped.
            ResultListener l = listener.get();

            switch (msg.what) {
                case 2:
                    PickerAdapter adapter = (PickerAdapter) msg.obj;
                    if (l != null) {
                        l.onSingle(adapter);
                    } else {
                        adapter.release();
                    }
                    break;
                case 1: {
                    List<? extends ListBoxItem> items = (List<? extends ListBoxItem>) msg.obj;
                    if (l != null) {
                        l.onItems(items);
                    }
                }
                break;
                case 3:
                    if (l != null) {
                        l.onItems(null);
                    }
                    break;
                case 4:
                    if (l != null) {
                        l.onSingle(null);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public interface Searcher {
        void search(GroupContext anchor, CharSequence query, ResultCallback callback);
    }

    public interface SuggestionProvider {
        List<? extends ListBoxItem> suggest(CharSequence query);
    }

    public interface Validator {
        boolean validate(int which, Object value, BaseField.UpdateMode updateMode);
    }

    public interface ResultCallback {
        void onResult(PickerAdapter result);
    }

    public interface ResultListener {
        void onSingle(PickerAdapter lookup);

        void onItems(List<? extends ListBoxItem> items);
    }
}
