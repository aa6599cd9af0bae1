/*
 * Thin handle over one LogcatProcess: it creates the log directory, starts recording, and passes
 * through the process's tag, file, name and logger. Either destroy method clears the reference, so
 * the getters must not be called afterwards.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

import java.io.File;

public class LogcatRecorder {
	LogcatProcess logcatProcess;
	Thread recorderThread;

	public LogcatRecorder(IAppContext appContext, File logDirectory, String tag) {
		logDirectory.mkdirs();
		logcatProcess = new LogcatProcess(appContext, logDirectory, tag);
	}

	public void start() {
		logcatProcess.start();
	}

	/**
	 * Stops recording without waiting; renaming and compression still finish on the recorder
	 * thread.
	 */
	public void destroy() {
		logcatProcess.terminate();
		logcatProcess = null;
	}
	
	/**
	 * The listener runs once the recording file has been finalized, possibly on the recorder
	 * thread.
	 */
	public void destroy(Runnable finishListener) {
		logcatProcess.terminate(finishListener);
		logcatProcess = null;
	}

	public String getTag() {
		return logcatProcess.tag;
	}

	public File getLogFile() {
		return logcatProcess.logFile;
	}

	public String getRecordFileName() {
		return logcatProcess.recordFileName;
	}

	public ILogger getLogger() {
		return logcatProcess.getLogger();
	}
}
