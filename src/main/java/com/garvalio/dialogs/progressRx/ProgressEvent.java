/*
 * Describes one event in the progress dialog's subjects. The type constant decides which of text,
 * value or messages the receiver reads. MESSAGE_LIST events also carry a completion hook, a
 * Runnable or an AsyncSubject, which the dialog fires through complete() when the user dismisses
 * the finish screen or when no dialog is showing.
 */
package com.garvalio.dialogs.progressRx;

import rx.subjects.AsyncSubject;

import java.util.List;

public class ProgressEvent {
    public final int type;
    public final String text;
    public final int value;
    public final Runnable onComplete;
    public final AsyncSubject<Boolean> callback;
    /**
     * Shared instances for events that carry no data; every instance field is final, so they can
     * be emitted repeatedly.
     */
    public static ProgressEvent INCREMENT = new ProgressEvent(ProgressEvent.PROGRESS_INCREMENT);
    public static ProgressEvent SHOW = new ProgressEvent(ProgressEvent.PROGRESS_SHOW);
    public static final int PROGRESS_SHOW = 1;
    public static final int PROGRESS_HIDE = 2;
    public static final int PROGRESS_SET = 3;
    public static final int PROGRESS_INCREMENT = 4;
    public static final int PROGRESS_MAX_SET = 5;
    public static final int MESSAGE_SET = 6;
    public static final int MESSAGE_SET_RESID = 7;
    public static final int MESSAGE_LIST = 8;
    /**
     * The status types are handled only by the dialog's observeEvents subscriber.
     */
    public static final int STATUS_SET_RESID = 14;
    public static final int STATUS_SET = 13;
    public final List<String> messages;
    public ProgressEvent(int type) {
        this.type = type;
        value = 0;
        text = null;
        onComplete = null;
        callback = null;
        messages = null;
    }

    public ProgressEvent(int type, String text) {
        this.type = type;
        this.text = text;
        value = 0;
        onComplete = null;
        callback = null;
        messages = null;
    }

    /**
     * Each constructor sets at most one hook. The AsyncSubject receives proceed and then
     * completes, so its subscriber sees exactly one value.
     */
    public void complete(Boolean proceed) {
        if (onComplete != null) {
            onComplete.run();
        }
        if (callback != null) {
            callback.onNext(proceed);
            callback.onCompleted();
        }
    }

    public ProgressEvent(int type, int value) {
        this.type = type;
        this.value = value;
        text = null;
        onComplete = null;
        callback = null;
        messages = null;
    }

    /**
     * A positive value is shown by the dialog as an error message string resource; zero or below
     * counts as success.
     */
    public ProgressEvent(int value, Runnable onComplete, List<String> messages) {
        this.type = MESSAGE_LIST;
        this.onComplete = onComplete;
        this.messages = messages;
        this.value = value;
        text = null;
        callback = null;
    }

    public ProgressEvent(int value, AsyncSubject<Boolean> callback, List<String> messages) {
        this.type = MESSAGE_LIST;
        this.callback = callback;
        this.messages = messages;
        this.value = value;
        onComplete = null;
        text = null;
    }

}
