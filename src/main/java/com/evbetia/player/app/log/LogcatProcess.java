/*
 * Records the device log into a file by running the external logcat command on its own thread
 * until it is terminated. Before launch it prunes old files from the log directory. On the first
 * run in the process it also deletes .tmp files and compresses .log files. When the command ends
 * or is stopped, the file is renamed with start and end times and compressed. terminate(Runnable)
 * and run() share a lock on isFinished, so whichever finishes second runs the finish listener.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.SystemUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class LogcatProcess implements Runnable {
	/**
	 * Shared counter that only numbers the recorder threads' names.
	 */
	static volatile int threadNum = 0;
	/**
	 * Static, so the startup cleanup of .tmp and .log files happens for the first instance started
	 * in the process, not for each recorder.
	 */
	private static AtomicBoolean isFirstRun = new AtomicBoolean(true);
	Thread recorderThread;
	AtomicBoolean isTerminated = new AtomicBoolean(false);
	AtomicBoolean isFinished = new AtomicBoolean(false);
	Runnable finishListener;
	ILogger logger;

	long daysToKeep = 3;
	SimpleDateFormat fileNameDateFormat;
	IAppContext appContext;
	String tag;
	String startDateFileName;
	String recordFileName;
	File logFile;

	/**
	 * The working file name is the start time plus the tag, for example
	 * 05-03-24_14-07-09-123_tag.log, and is renamed when recording ends.
	 */
	public LogcatProcess(IAppContext appContext, File logDirectory, String tag) {
		fileNameDateFormat = new SimpleDateFormat("dd-MM-yy_HH-mm-ss-SSS", Locale.getDefault());
		this.tag = tag;
		this.startDateFileName = fileNameDateFormat.format(new Date());
		this.recordFileName = startDateFileName + "_" + tag;
		logFile = new File(logDirectory, recordFileName + ".log");
		this.appContext = appContext;
		this.logger = new LoggerTagMessageDecorator("logcat " + recordFileName, appContext.getLogger());
		recorderThread = new Thread(this, "log-recorder-" + threadNum++);
	}

	public void start() {
		logger.trace(this, "start()");
		recorderThread.start();
	}

	/**
	 * Sets the flag before interrupting, so the interrupted waitFor() in run() can tell a
	 * requested stop from an unexpected one.
	 */
	public void terminate() {
		logger.trace(this, "terminate()");
		isTerminated.set(true);
		if (recorderThread != null) {
			recorderThread.interrupt();
		}
		recorderThread = null;
	}

	/**
	 * Under the lock, either recording has already finished and the listener runs at once here, or
	 * it is stored for run() to call once finished.
	 */
	public void terminate(Runnable finishListener) {
		this.terminate();
		synchronized (isFinished) {
			if (isFinished.get()) {
				finishListener.run();
			} else {
				this.finishListener = finishListener;
			}
		}
	}

	public boolean isFinished() {
		return isFinished.get();
	}

	public ILogger getLogger() {
		return logger;
	}

	private Process startProcess() {
		if (isTerminated.get())
			return null;
		Process recordProcess = null;
		boolean started = false;
		try {
			File logDirectory = logFile.getParentFile();
			if (logDirectory.isDirectory())
			FileUtil.deleteFiles(logDirectory, null, true,
					TimeProvider.currentTimeMillis() - daysToKeep * 24 * 60 * 60 * 1000);
			int fileCount = 0;
			long totalSize = 0;
			// getAndSet makes only one caller see true, even if several recorders start at once.
			boolean doCleanup = isFirstRun.getAndSet(false);
			if (logDirectory.isDirectory())
			for (Iterator<File> fileIt = FileUtils.iterateFiles(logDirectory, null, true); fileIt.hasNext();) {
				File file = fileIt.next();
				if (doCleanup) {
					if (FilenameUtils.getExtension(file.getName()).equals("tmp")) {
						file.delete();
						continue;
					} else if (FilenameUtils.getExtension(file.getName()).equals("log"))
						file = FileUtil.compressFile(file);
				}
				fileCount++;
				totalSize += file.length();
			}

			AppContext.logger().debug(this, "logcat directory: " + fileCount + " files, total=" + (totalSize / 1024) + "Kb");
			if (logDirectory.mkdirs() || logDirectory.exists()) {
				started = true;
			} else {
				// If the directory still does not exist, the check is retried up to 20 times, 100
				// ms apart, so about 2 seconds pass before giving up.
				for (int i = 0; i < 20 && !logDirectory.exists(); i++) {
					logDirectory = new File(logDirectory.getAbsolutePath());
					Thread.sleep(100);
				}
				if (!logDirectory.exists())
					throw new FileNotFoundException("can't create directory " + logDirectory.getAbsolutePath());
				else
					started = true;
			}
			logger.trace(this, "startRecord log to " + logFile);
			logger.info(this, "[NVLOGCATREC START=" + logFile.getName() + logFile + "]");
			// logcat writes to the file itself in long format; this thread only waits for the
			// process to exit.
			recordProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "long", "-f", logFile.getAbsolutePath() });
			return recordProcess;
		} catch (Exception ex) {
			if (started && recordProcess != null) {
				recordProcess.destroy();
				// The interrupt flag is cleared first so that the timed wait is not cut short at
				// once.
				Thread.interrupted();
				SystemUtil.silentWaitFor(recordProcess, 5000);
			}
			logger.error(this, "error starting log recording, " + ex, ex);
			// On any failure the partial file is removed and null is returned, which run() treats
			// as finished.
			logFile.delete();
		}
		return null;
	}

	@Override
	public void run() {
		Process recordProcess = startProcess();

		// A missing process, or a stop requested before launch, marks the run finished and
		// notifies any waiting listener without renaming the file.
		if (recordProcess == null || isTerminated.get()) {
			if (recordProcess != null)
				recordProcess.destroy();
			Runnable earlyListener;
			synchronized (isFinished) {
				isFinished.set(true);
				earlyListener = this.finishListener;
			}
			if (earlyListener != null)
				earlyListener.run();
			return;
		}
		int exitCode = 0;
		ILogger logger = appContext.getLogger();
		boolean isTraceLog = logger.isTrace(this);
		Integer pid = null;
		try {
			// The pid is read by reflection from the Process implementation; if that fails,
			// stopping falls back to destroy().
			Field pidField = recordProcess.getClass().getDeclaredField("pid");
			pidField.setAccessible(true);
			pid = pidField.getInt(recordProcess);
			if (isTraceLog)
				logger.trace(this, "launched process pid=" + pid);
		} catch (Exception ex) {
			logger.trace(this, "launched generic process " + recordProcess);
		}
		try {
			exitCode = recordProcess.waitFor();
		} catch (InterruptedException e) {
			if (!isTerminated.get())
				logger.error(this, "process terminated unexpectedly", new Exception("terminated unexpectedly"));
			if (pid != null) {
				if (isTraceLog)
					logger.trace(this, "sending quit signal to launched process");
				// Signal 3 asks logcat to quit, so it can finish writing the file instead of being
				// killed outright.
				android.os.Process.sendSignal(pid, 3);
			} else {
				if (isTraceLog)
					logger.trace(this, "destroying launched process");
				recordProcess.destroy();
			}
			Thread.interrupted();
			// If the process has not exited within 1000 ms it is destroyed.
			if (!SystemUtil.silentWaitFor(recordProcess, 1000)) {
				logger.info(this, "launched process does not respond to quit, killing");
				recordProcess.destroy();
			}
		}
		if (exitCode != 0) {
			logger.trace(this, "error launching process, exitCode=" + exitCode);
		}

		// Final name is start time, end time and tag joined by double underscores, so files sort
		// by start and show their span.
		File finalLogFile = new File(logFile.getParent(),
				startDateFileName + "__" + fileNameDateFormat.format(new Date()) + "__" + tag + ".log");
		if (!logFile.renameTo(finalLogFile)) {
			logger.warn(this, "error renaming log file to " + finalLogFile.getAbsolutePath() + ", file exists: " + finalLogFile.exists(),
					new Exception("error renaming log file"));
			logFile.delete();
		} else {
			logFile = finalLogFile;
			logger.info(this, "completed logcat file " + logFile.getAbsolutePath());
			FileUtil.compressFile(logFile);
		}
		Runnable finishListener = null;
		// Finishing and reading the listener happen under the same lock as terminate(Runnable), so
		// a listener set at the same moment is never lost.
		synchronized (isFinished) {
			isFinished.set(true);
			if (this.finishListener != null)
				finishListener = this.finishListener;
		}
		if (finishListener != null)
			finishListener.run();
	}

}
