package com.garvalio.commands;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;

import rx.subjects.AsyncSubject;

/**
 * Replaces the field's value with the clipboard text, then passes a DONE result for group to
 * result.
 */
final class PasteFieldTask implements Runnable {
    final CommandExecuter exec;
    final BaseField field;
    final AsyncSubject result;
    final CommandGroup group;

    PasteFieldTask(CommandExecuter exec, BaseField field, AsyncSubject result, CommandGroup group) {
        this.exec = exec;
        this.field = field;
        this.result = result;
        this.group = group;
    }

    @Override
    public void run() {
        CharSequence text;
        // Before API 11 only the text-only android.text.ClipboardManager is available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) exec.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            text = clipboard.getText();
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) exec.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // getPrimaryClip returns null when the clipboard holds nothing; that case pastes an
            // empty string.
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null) {
                // Only the first item of a multi-item clip is pasted.
                ClipData.Item item = clip.getItemAt(0);
                if (item != null) {
                    text = item.getText();
                } else {
                    text = "";
                }
            } else {
                text = "";
            }
        }
        // Non-text clips have no text
        if (text == null) {
            text = "";
        }

        // The text is set on a copy with IGNORE, so the field itself changes only once, through
        // updateFrom with UPDATE_UI.
        DbFormat copy = field.getField().copy();
        copy.setStringSilently(exec.getContext(), text.toString(), BaseField.UpdateMode.IGNORE);
        field.updateFrom(exec.getContext(), copy, BaseField.UpdateMode.UPDATE_UI, false);
        result.onNext(exec.withStatus(CommandStatus.DONE, group, null));
        result.onCompleted();
    }
}
