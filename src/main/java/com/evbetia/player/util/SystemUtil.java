/*
 * Turns throwables into text and polls child processes for exit. waitFor and silentWaitFor both
 * build on isTerminated and check every 100 ms until the timeout runs out.
 */
package com.evbetia.player.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class SystemUtil {

    /**
     * Writes the message line first and then the full stack trace into one string.
     */
    public static String getStackTrace(final String message, final Throwable ex) {
        final StringWriter errWriter = new StringWriter();

        final PrintWriter pw = new PrintWriter(errWriter);
        pw.println(message);
        ex.printStackTrace(pw);
        pw.flush();
        return errWriter.toString();
    }

    public static void printStackTrace(final PrintStream p, final String message, final Throwable ex) {
        p.print(getStackTrace(message, ex));
        p.flush();
    }

    /**
     * returns true if process has exited, no matter with what exit code
     */
    public static boolean isTerminated(final Process process) {
        try {
            // exitValue throws IllegalThreadStateException while the process is still running.
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    /**
     * The timeout is used in 100 ms steps, so 250 allows up to three sleeps. Returns the final
     * exit state, and interruption propagates to the caller.
     */
    public static boolean waitFor(final Process process, long timeout) throws InterruptedException {
        while (timeout > 0 && !isTerminated(process)) {
            Thread.sleep(100);
            timeout-= 100;
        }

        return isTerminated(process);
    }

    /**
     * Unlike waitFor, an interrupted sleep ends the wait early and returns the current state
     * instead of throwing.
     */
    public static boolean silentWaitFor(final Process process, long timeout) {
        while (timeout > 0 && !isTerminated(process)) {
            try {
                Thread.sleep(100);
                timeout-= 100;
            } catch (Exception ex) {
                return isTerminated(process);
            }
        }

        return isTerminated(process);
    }

    /**
     * Falls back to toString when the message is blank, and returns "NONE" for null.
     */
    public static String getMessage(final Throwable t) {
        if (t != null) {
            final String msg = t.getMessage();
            if (!StringUtils.isBlank(msg)) {
                return msg;
            } else {
                return t.toString();
            }
        } else {
            return "NONE";
        }
    }


}
