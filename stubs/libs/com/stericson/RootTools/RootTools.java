/*
 * Stand-in for RootTools (com.stericson.RootTools), which no registry here serves: whether an "su"
 * binary is there (isRootAvailable), whether it grants root ("su -c id" answers uid=0:
 * isAccessGiven), and the shell for commands (the device's root shell, which records them, or sh).
 */
package com.stericson.RootTools;

import com.stericson.RootShell.execution.Shell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class RootTools {
    private static final String[] SU_DIRS = {"/system/xbin", "/system/bin", "/sbin", "/su/bin", "/system/sbin", "/vendor/bin"};
    private static final long ACCESS_TIMEOUT_MILLIS = 20000;

    private static Shell rootShell;
    private static Shell plainShell;

    private RootTools() {
    }

    public static boolean isRootAvailable() {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isEmpty() && new File(dir, "su").isFile()) {
                    return true;
                }
            }
        }
        for (String dir : SU_DIRS) {
            if (new File(dir, "su").isFile()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAccessGiven() {
        if (!isRootAvailable()) {
            return false;
        }
        try {
            final Process process = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
            process.getOutputStream().close();
            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                byte[] chunk = new byte[256];
                int n;
                try (InputStream in = process.getInputStream()) {
                    while ((n = in.read(chunk)) > 0) {
                        answer.write(chunk, 0, n);
                    }
                } catch (IOException ignored) {
                    // ends the answer
                }
            }, "RootTools-access");
            reader.start();
            reader.join(ACCESS_TIMEOUT_MILLIS);
            if (reader.isAlive()) {
                process.destroy();
                return false;
            }
            return process.waitFor() == 0 && answer.toString("UTF-8").contains("uid=0");
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The shared root ("su") or plain ("sh") shell. */
    public static synchronized Shell getShell(boolean root) throws IOException {
        if (root) {
            if (!isRootAvailable()) {
                throw new IOException("no su binary");
            }
            if (rootShell == null) {
                rootShell = new Shell("su");
            }
            return rootShell;
        }
        if (plainShell == null) {
            plainShell = new Shell("sh");
        }
        return plainShell;
    }
}
