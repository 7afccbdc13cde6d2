/*
 * Stand-in for the Helpshift Unity plug-in, which no registry serves. It prints each push that
 * it is handed.
 */
package com.helpshift.unityproxy;

import android.content.Context;

import java.util.Map;

public class HelpshiftUnity {
    public static void handlePush(Context context, Map<String, String> data) {
        System.out.println("HelpshiftUnity.handlePush " + data);
    }
}
