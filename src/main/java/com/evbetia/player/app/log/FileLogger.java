/*
 * Buffers formatted log lines in a queue and writes them to size-capped, rotating files on a
 * background thread. Each level method funnels into log(Level, Object, CharSequence, Throwable).
 * That method drops messages below the current threshold, formats a timestamped line and puts it
 * on the writer thread's queue. LogWriteThread drains the queue into the live file and renames
 * older files to numbered suffixes once the size cap is hit. close() stops the writer.
 * updateFromContext() and setDebug() change limits and threshold while it runs.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class FileLogger implements ILogger {
    private final static String FILE_NAME="application.log";


    /**
     * One formatter is shared by every caller thread, so it is only used through formatNow(),
     * which locks it, because SimpleDateFormat is not thread-safe.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM HH:mm:ss.SSS", Locale.UK);
    /**
     * Threshold for log(); TRACE when debug is on, INFO otherwise, and it can be swapped at
     * runtime by setDebug().
     */
    private Level logLevel;
    private LogWriteThread writeThread;
    /**
     * Receives this logger so that formatting can ask isTrace() and choose between the short class
     * name and a full systemToString of the reporter.
     */
    LogTagFormatter tagFormatter = new LogTagFormatter(this);

    public FileLogger(File logDir, boolean debug, long logTotalSize, int logFilesCount, boolean instantFlush, String logName) {
        logLevel = getLogLevel(debug);

        String logFileName;
        if (logName != null) {
            logFileName = logName + ".log";
        }
        else {
            logFileName = FILE_NAME;
        }
        // Each file gets an equal share of the total budget, for example 10,000,000 bytes over 5
        // files gives 2,000,000 bytes per file; a logFilesCount of 0 throws ArithmeticException
        // here.
        writeThread = new LogWriteThread(logDir, logTotalSize / logFilesCount, logFilesCount, instantFlush, logFileName);
        writeThread.start();
        
        // The first message is queued as soon as the writer thread has started, so the file always
        // opens with the time zone in use.
        info(this, FileLogger.class.getSimpleName() + " initialized with time zone: " + TimeZone.getDefault().getID());
    }

    private Level getLogLevel(boolean debug) {
        return debug ? Level.TRACE : Level.INFO;
    }

    public void log(Level logLevel, Object reporter, CharSequence str) {
        log(logLevel, reporter, str, null);
    }

    /**
     * Callers only pay for a queue put, since the file write happens later on LogWriteThread; put
     * blocks only if the unbounded deque cannot grow.
     */
    public void log(Level logLevel, Object reporter, CharSequence str, Throwable ex) {
        if (!logLevel.isMoreSpecificThan(this.logLevel))
            return;

        try {
            // Line layout is timestamp, level, bracketed reporter tag, text and the platform line
            // separator, queued as one string so that lines from different threads never
            // interleave.
            writeThread.messages.put(formatNow() + " " + logLevel + " [" + formatTag(reporter) + "] " + str + System.lineSeparator());
        } catch (InterruptedException e) {
            // ignore
        }
        
        // The stack trace is queued as a separate entry at the same level; passing null stops the
        // recursion after one step.
        if (ex != null)
            log(logLevel, reporter, ExceptionUtils.getStackTrace(ex), null);
    }

    private static String formatNow() {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date());
        }
    }

    /**
     * Method that formats object/tag into CharSequence
     * @param tag
     * @return formatted tag
     */
    public CharSequence formatTag(Object tag) {
        return tagFormatter.formatTag(tag);
    }

    @Override
    public void trace(Object reporter, CharSequence str) {
        log(Level.TRACE, reporter, str);
    }

    @Override
    public void trace(Object reporter, CharSequence str, Throwable t) {
        log(Level.TRACE, reporter, str, t);
    }

    @Override
    public void debug(Object reporter, CharSequence str) {
        log(Level.DEBUG, reporter, str);
    }

    @Override
    public void debug(Object reporter, CharSequence msg, Throwable e) {
        log(Level.DEBUG, reporter, msg, e);
    }

    @Override
    public void info(Object reporter, CharSequence str) {
        log(Level.INFO, reporter, str);
    }

    @Override
    public void info(Object reporter, CharSequence str, Throwable t) {
        log(Level.INFO, reporter, str, t);
    }

    @Override
    public void warn(Object reporter, CharSequence str) {
        log(Level.WARN, reporter, str);
    }

    @Override
    public void warn(Object reporter, CharSequence str, Throwable e) {
        log(Level.WARN, reporter, str, e);
    }

    @Override
    public void error(Object reporter, CharSequence msg, Throwable e) {
        log(Level.ERROR, reporter, msg, e);
    }

    @Override
    public void error(Object reporter, CharSequence str) {
        log(Level.ERROR, reporter, str);
    }

    @Override
    public boolean isDebug(Object tag) {
        // The tag is ignored: the answer depends only on the current threshold.
        return Level.DEBUG.isMoreSpecificThan(logLevel);
    }

    @Override
    public boolean isTrace(Object tag) {
        return isDebug(tag);
    }

    @Override
    public void wtf(Object reporter, CharSequence msg, Throwable e) {
        log(Level.ERROR, reporter, msg, e);
    }

    @Override
    public void wtf(Object reporter, CharSequence str) {
        log(Level.ERROR, reporter, str);
    }

    @Override
    public boolean isViewTraceEnabled() {
        return false;
    }

    @Override
    public void close() {
        // The flag must be set before the interrupt, so that the writer, woken from take(), sees
        // finished and leaves its loop; its finally block then closes the stream.
        writeThread.finished = true;
        writeThread.interrupt();
    }

    @Override
    public void setDebug(boolean debug) {
        logLevel = getLogLevel(debug);
    }

    @Override
    public void updateFromContext(IAppContext context) {
        // The count is updated first because the per-file size below is divided by the new count.
        writeThread.logFilesCount = context.getSharedStore().getLogFilesCount();
        writeThread.logFileSize = context.getSharedStore().getLogTotalSize() / writeThread.logFilesCount;
    }

    @Override
    public void forceFlush() {
        try {
            // Runs on the caller's thread while the writer may be using the same stream; a failed
            // flush is silently dropped.
            writeThread.flush();
        } catch (IOException e) {
        }

    }

    /**
     * Single consumer of the message queue; it owns the output stream and the live file length,
     * and it alone renames files during rotation.
     */
    public static class LogWriteThread extends Thread {
        BlockingQueue<String> messages = new LinkedBlockingDeque<>();
        /**
         * Volatile because close() on another thread sets it and the loop must see the change.
         */
        volatile boolean finished = false;
        File logDir;
        /**
         * Bytes in the live file, including whatever it held before this run, compared with
         * logFileSize to decide on rotation.
         */
        long currentLength = 0l;
        long logFileSize;
        int logFilesCount;
        OutputStream out = null;
        int iteration = 0;
        private static final int ITERATIONS_BEFORE_FLUSH = 5;
        private final boolean instantFlush;
        private final String logFileName;

        public LogWriteThread(File logDir, long logFileSize, int logFilesCount, boolean instantFlush, String logFileName) {
            this.logDir = logDir;
            this.logFileSize = logFileSize;
            this.logFilesCount = logFilesCount;
            this.instantFlush = instantFlush;
            this.logFileName = logFileName;
            // Daemon, so a logger that is never closed does not keep the JVM running.
            setDaemon(true);
            setName("LogWrite");
        }

        @Override
        public void run() {
            logDir.mkdirs();
            File logFile = new File(logDir, logFileName);
            // The existing file is opened in append mode, so its size counts toward the first
            // rotation.
            if (logFile.exists())
                currentLength += logFile.length();
            try {
                out = new BufferedOutputStream(new FileOutputStream(logFile, true));
                while (!finished) {
                    try {
                        byte[] message = messages.take().getBytes(Strings.UTF8);
                        out.write(message);
                        // Without instantFlush the buffer is flushed on every fifth message
                        // (iteration returns to 0 on messages 5, 10, 15...), so up to four lines
                        // can sit in memory.
                        if (instantFlush || (iteration = (iteration + 1) % ITERATIONS_BEFORE_FLUSH) == 0) {
                            out.flush();
                        }
                        currentLength += message.length;
                        // The check runs after the write, so a file can exceed logFileSize by up
                        // to one message before it is rotated.
                        if (currentLength >= logFileSize) {
                            out.close();
                            rotateLogs();
                            currentLength = 0;
                            // After rotateLogs() the old file has been renamed, so the path is
                            // reopened empty and the counter restarts at 0.
                            out = new BufferedOutputStream(new FileOutputStream(logFile, false));
                        }
                    } catch (InterruptedException e) {
                        // close() interrupts a blocked take(), which ends the loop here.
                        finished = true;
                    } catch (IOException writeEx) {
                        // After a write failure the stream is closed and reopened in append mode,
                        // and the counter is resynced from the real file length; if reopening
                        // fails, the next message tries the write again.
                        System.out.println("Cannot write log file" + writeEx.getMessage());
                        try {
                            out.close();
                        } catch (IOException closeEx) {
                            // ignore
                        }
                        try {
                            out = new BufferedOutputStream(new FileOutputStream(logFile, true));
                            currentLength = logFile.length();
                        } catch (IOException reopenEx) {
                            // retried on the next message
                        }
                    }
                }
            } catch (IOException ex) {
                // If the file cannot be opened at all, the thread ends without writing any queued
                // message.
                System.out.println("Cannot open log file" + ex.getMessage());
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        public void flush() throws IOException {
            if (out != null)
                out.flush();
        }

        /**
         * Shifts every file up by one suffix, so the live file becomes .1 and .1 becomes .2, and
         * deletes any file whose suffix has reached logFilesCount.
         */
        private void rotateLogs() {
            File logFiles[] = logDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && pathname.getName().matches(logFileName + "(\\.[0-9]+)?");
                }
            });
            // The live file sorts last and numbered files sort by descending index, so renames go
            // from the top down and never overwrite a file that has not yet moved.
            Arrays.sort(logFiles, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    if (f1.getName().equals(logFileName))
                        return 1;
                    if (f2.getName().equals(logFileName))
                        return -1;
                    // The suffix after the name and dot is parsed as an int and the sign is
                    // flipped to give descending order, for example .3, .2, .1.
                    return -Integer.compare(Integer.valueOf(f1.getName().substring(logFileName.length() + 1)), Integer.valueOf(f2.getName().substring(logFileName.length() + 1)));
                }
            });
            for (File log : logFiles) {
                int index;
                if (log.getName().equals(logFileName))
                    index = 0;
                else
                    index = Integer.valueOf(log.getName().substring(logFileName.length() + 1));
                // Example with logFilesCount 3: .3 is deleted, .2 becomes .3, .1 becomes .2, and
                // the live file becomes .1.
                if (index >= logFilesCount)
                    log.delete();
                else {
                    log.renameTo(new File(logDir, logFileName + "." + (index + 1)));
                }
            }
        }
    }

}
