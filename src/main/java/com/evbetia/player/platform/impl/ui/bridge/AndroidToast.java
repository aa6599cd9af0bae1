/*
 * Shows on-screen notifications as Android toasts and merges messages that arrive close together
 * into one multi-line toast. show moves each call onto the main thread, and showMessage then
 * colours the text, merges it through addLastMessage and shows it. curMessages holds recent
 * messages with the time they were added, and removeRetiredMessages drops the old or excess ones.
 * Each new toast cancels the one before, which is tracked through lastToastRef.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.CircularArray;
import com.evbetia.player.util.Pair;

import java.lang.ref.WeakReference;

public class AndroidToast {

    /**
     * Only display maximum of 4 messages at a time (that is including the new one)
     */
    public final int MAX_DISPLAY_MESSAGES = 4;
    /**
     * Each messages is retained for maximum of 2 seconds
     */
    public final int MESSAGE_RETAIN_DELAY = 2000;

    /**
     * Keeps the reference to the currently showing toast, and if it's not null cancel previous toast
     */
    public WeakReference<Toast> lastToastRef = new WeakReference<Toast>(null);

    /**
     * Holds pairs of a message and the SystemClock.elapsedRealtime value taken when it was added,
     * oldest first; the constructor sizes it to MAX_DISPLAY_MESSAGES.
     */
    public CircularArray<Pair<CharSequence, Long>> curMessages = new CircularArray<>(MAX_DISPLAY_MESSAGES);

    /**
     * We need to show combined message from a few other toast, in order to display everything on screen.
     * Which is reset by several seconds of no new alerts shown
     */
    public void show(IAndroidAppContext appContext, Context context, final String orgMessage, int color) {
        // A null app context falls back to the singleton and retries once with it; if the
        // singleton is also null, the message is dropped.
        if (appContext == null) {
            // this should never happen
            AppContext.logger().warn(this, "missing context", new Exception("no app context provided"));
            appContext = AndroidAppContext.getInstance();
            if (appContext != null) {
                show(appContext, context, orgMessage, color);
            }
            return;
        }
        // Toasts are created on the main looper, so a call from any other thread re-enters show
        // from a Runnable that then passes this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final IAndroidAppContext inContext = appContext;
            Runnable runDisplay = () -> show(inContext, context, orgMessage, color);
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(runDisplay);
            } else {
                appContext.runOnUIThread(runDisplay);
            }
            return;
        }
        showMessage(appContext, context, orgMessage, color);
    }

    public void showMessage(final IAndroidAppContext appContext, Context context, final CharSequence displayMessage, int color) {
        Toast toast = Toast.makeText(appContext.getUiContext(context),
                addLastMessage(appContext, formatMessage(displayMessage, color)), Toast.LENGTH_LONG);
        setLastToast(toast);
        toast.show();
    }

    /**
     * Expired entries are trimmed before the new one is added, so they never appear in the result.
     * A single message is returned as it is, keeping its own formatting. Example: A added at 0 ms,
     * B at 1500 ms and C at 2500 ms gives "B\nC", because A is 2500 ms old and past the 2000 ms
     * limit.
     */
    public CharSequence addLastMessage(final IAppContext appContext, CharSequence message) {
        removeRetiredMessages();
        curMessages.addLast(Pair.create(message, SystemClock.elapsedRealtime()));

        final CharSequence displayMessage;
        if (curMessages.size() == 1) {
            displayMessage = curMessages.getLast().first;
        } else {
            IFormattedText formattedDisplayMessage = Platform.INSTANCE.textFactory().create("");
            displayMessage = formattedDisplayMessage;
            int msgCount = curMessages.size();
            for (int i = 0; i < msgCount; i++) {
                formattedDisplayMessage.append(curMessages.get(i).first);
                if (i < msgCount - 1) {
                    formattedDisplayMessage.append("\n");
                }
            }
        }
        // Runs a trim 2001 ms later so the buffer empties when no new message arrives; the +1 is
        // needed because the age test below is a strict greater-than.
        appContext.runOnUIThread(this::removeRetiredMessages, MESSAGE_RETAIN_DELAY + 1);
        return displayMessage;
    }

    public void removeRetiredMessages() {
        long refTime = SystemClock.elapsedRealtime();
        // Pops the oldest entry while the buffer is over the limit or that entry is older than
        // MESSAGE_RETAIN_DELAY; an empty buffer ends the loop.
        while (curMessages.size() > MAX_DISPLAY_MESSAGES ||
                (curMessages.size() > 0 && refTime - curMessages.getFirst().second > MESSAGE_RETAIN_DELAY)) {
            curMessages.popFirst();
        }
    }

    public CharSequence formatMessage(CharSequence message, int color) {
        // Colour 0 leaves the message untouched. Otherwise the whole text is coloured, and a
        // message that is already an IFormattedText is changed in place rather than wrapped.
        if (color != 0) {
            IFormattedText formattedMessage;
            if (message instanceof IFormattedText) {
                formattedMessage = (IFormattedText) message;
            } else {
                formattedMessage = Platform.INSTANCE.textFactory().create(message);
            }
            formattedMessage.setTextColor(color, 0, formattedMessage.length());
            return formattedMessage;
        }
        return message;
    }

    /**
     * Cancelling the previous toast lets the merged toast replace it instead of queuing behind it.
     * When the weak reference has been cleared there is nothing to cancel.
     */
    public void setLastToast(Toast newToast) {
        Toast lastToast = lastToastRef.get();
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToastRef = new WeakReference<Toast>(newToast);
    }
}
