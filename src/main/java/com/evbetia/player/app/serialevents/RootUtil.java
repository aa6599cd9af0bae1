/*
 * Starts su as a child process, writes the command and then exit to its stdin, and blocks until
 * the shell ends. Any exception, including a missing su, gives false.
 */
package com.evbetia.player.app.serialevents;

import android.util.Log;

import java.io.DataOutputStream;

/** Runs shell commands through su. */
public class RootUtil {
    private static final String TAG = "RootUtil";

    /** Runs cmd as root and waits for it; returns true when su exited with 0. */
    public static boolean executeAsRoot(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            try (DataOutputStream os = new DataOutputStream(process.getOutputStream())) {
                os.writeBytes(cmd + "\n");
                // An exit with no code returns the status of cmd, so the result reflects whether
                // cmd itself succeeded.
                os.writeBytes("exit\n");
                os.flush();
            }
            // Blocks the calling thread until su ends.
            return process.waitFor() == 0;
        } catch (Exception e) {
            Log.e(TAG, "root command failed: " + cmd, e);
            return false;
        }
    }
}
