package com.garvalio.commands;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

import rx.subjects.AsyncSubject;

/**
 * Copies text to the system clipboard, then passes a DONE result for group to result.
 */
final class CopyFieldTextTask implements Runnable {
    final CommandExecuter exec;
    final String text;
    final AsyncSubject result;
    final CommandGroup group;

    CopyFieldTextTask(CommandExecuter exec, String text, AsyncSubject result, CommandGroup group) {
        this.exec = exec;
        this.text = text;
        this.result = result;
        this.group = group;
    }

    @Override
    public void run() {
        // android.content.ClipboardManager and ClipData exist only from API 11, so older devices
        // use the text-only android.text class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) exec.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) exec.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData.Item item = new ClipData.Item(text);
            // The clip is described as text/plain so other apps treat it as plain text.
            ClipDescription description = new ClipDescription("Quillpad Field", new String[]{"text/plain"});
            ClipData clip = new ClipData(description, item);
            clipboard.setPrimaryClip(clip);
        }
        // The DONE result is built only after the clipboard write has returned.
        result.onNext(exec.withStatus(CommandStatus.DONE, group, null));
        result.onCompleted();
    }
}
