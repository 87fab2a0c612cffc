/*
 * Offers helpers shared by the tests: a once-per-JVM start of the local HTTP server, registered
 * through the proxy system properties, and a text dump of a screen's visible views. startServer
 * uses the http.proxyPort property as its started flag, so any test that changes that property
 * must put it back.
 */
package com.dalvotro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import stubserver.HKStubServer;

/** What the runs and tests share: the replacement server as the JVM's proxy, and the text a screen shows. */
public final class HKTestEnv {
    private HKTestEnv() {
    }

    /** Starts the replacement server once a JVM (sandboxes included) and points the proxy settings at it. */
    public static synchronized void startServer() {
        // synchronized keeps two callers from both seeing the property unset and starting two
        // servers. Port 0 lets the system pick a free port, and target/stub-data is the folder
        // handed to the server.
        if (System.getProperty("http.proxyPort") == null) {
            HKStubServer.setProxyProperties(HKStubServer.start(0, new File("target/stub-data")));
        }
    }

    /** The text of every shown TextView, Button and EditText (its hint when empty), in layout order. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        // An invisible or gone view hides its whole subtree, so this returns before any children
        // are visited.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Only an empty EditText falls back to its hint; an empty TextView or Button adds no
            // line.
            CharSequence text = t.getText().length() == 0 && t instanceof EditText ? t.getHint() : t.getText();
            if (text != null && text.length() > 0) {
                // The prefix is the runtime class's simple name, so a subclass appears under its
                // own name rather than as "Button".
                sb.append(v.getClass().getSimpleName()).append(": ").append(text).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
