/*
 * Reads and writes plain text on the system clipboard through the current Unity activity, running
 * each clipboard call on the UI thread. Reading blocks the caller until that task has run and
 * returns "" on an empty clipboard or on any failure; writing returns at once.
 */
package com.zenrevia.clipboard;

import android.app.Activity;

import java.util.concurrent.FutureTask;

public class Clipboard {

    public static String GetClipboardText() {

        final Activity activity = com.unity3d.player.UnityPlayer.currentActivity;

        String text = "";

        FutureTask<String> futureResult = new FutureTask<String>(
                () -> {

                    android.content.ClipboardManager clipboard =
                            (android.content.ClipboardManager) activity.
                                    getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = clipboard.getPrimaryClip();

                    if(clip != null) {
                        // Only the first item is read; a clip whose first item has no text throws
                        // inside the task, and that reaches the catch below as "".
                        return clip.getItemAt(0).getText().toString();
                    } else {
                        return "";
                    }
                });
        // The clipboard is read on the UI thread; wait for the result here.
        activity.runOnUiThread(futureResult);

        try{
            // Blocks until the UI thread runs the task; called from the UI thread itself,
            // runOnUiThread runs it immediately, so get does not wait forever.
            text=futureResult.get();
        } catch (Exception e) {
            text="";
        }

        return text;
    }

    public static void SetClipboardText(final String text) {
        final Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        // Queued on the UI thread and not awaited, so the clipboard may not yet hold the text when
        // this method returns.
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        final android.content.ClipData.Item item =
                                new android.content.ClipData.Item(text);
                        final String[] mimeTypes = new String[]{"text/plain"};
                        final android.content.ClipData data =
                                new android.content.ClipData(
                                        new android.content.ClipDescription("text_data", mimeTypes), item);
                        final android.content.ClipboardManager clipboard =
                                (android.content.ClipboardManager) activity.
                                        getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(data);
                    }
                }
        );


    }
}
