/*
 * Keeps a clock synchronized with an NTP server on one daemon thread. start queues the first
 * update. Each update fetches a time sample, publishes it as a new ClockInfo through the volatile
 * clockInfo field and the onUpdate callback, and then schedules the next run itself, so the cycle
 * continues until shutdown. Failures are stored in lastError and reported to onUpdateError, and
 * the next attempt is still scheduled. Readers call getTime or getClockInfo from any thread and
 * see whichever ClockInfo was published last.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.function.Consumer;
import com.evbetia.player.util.ntp.ClockTime;
import com.evbetia.player.util.ntp.NTPUdpClient;
import com.evbetia.player.util.ntp.NtpClockTime;
import com.evbetia.player.util.time.TimeProvider;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.lang3.time.FastDateFormat;

public class NTPClock extends Loggable {

	public static final FastDateFormat format = FastDateFormat.getInstance("HH:mm:ss:SSS");

	public final String host;
	public final int port;

	public final boolean isTrace;
	public final boolean spreadLoad;
	
	// delay between requests to fetch clock info
	public final int updateInterval;
	public final int updateIterations = 4;
	public final int updateIterationDelayMs = 500;

	/**
	 * Task run on the executor for the first update and every later one. It tags the thread
	 * through Platform before calling update.
	 */
	public final Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			Platform.INSTANCE.setThreadTrafficStatsTag(512);
			NTPClock.this.update();
		}
	};

	/**
	 * Replaced as a whole and never changed in place, so readers on other threads see either the
	 * old clock or the new one.
	 */
	public volatile ClockInfo clockInfo;
	public volatile Throwable lastError;

	public final Consumer<ClockInfo> onUpdate;
	public final Consumer<Pair<String, ClockInfo>> onUpdateError;

	public volatile boolean isStarted = false;
	public ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor(new BasicThreadFactory.Builder().namingPattern("ntp-clock").daemon(true).build());

	public NTPClock(String uri, int updateInterval, boolean isTrace, boolean spreadLoad, ClockTime initialClock,
			Consumer<ClockInfo> onUpdate, Consumer<Pair<String, ClockInfo>> onUpdateError) throws URISyntaxException {
		logDebug("NTP clock create");
		
		this.updateInterval = updateInterval;
		this.isTrace = isTrace;

		this.spreadLoad = spreadLoad;
		URI u = new URI("ntp://" + uri);
		this.host = u.getHost();
		this.port = u.getPort() > 0 ? u.getPort() : 123;
		this.onUpdate = onUpdate;
		this.onUpdateError = onUpdateError;
		this.clockInfo = new ClockInfo(initialClock, false);
	}

	/**
	 * Repeated calls while running do nothing. With spreadLoad the first update waits a random 0
	 * to 15 seconds; otherwise it runs at once.
	 */
	public synchronized void start() {
		if(!isStarted) {
			isStarted = true;
			logDebug("NTP clock start");
			if(!spreadLoad) {
				executor.execute(updateTask);
			} else {
				// spread (0-15) seconds, so clients don't make peak hits
				executor.schedule(updateTask, (long) (Math.random() * 15_000), TimeUnit.MILLISECONDS);
			}
		}
	}
	
	/**
	 * shutdownNow interrupts a running update and drops queued ones. update and scheduleNextUpdate
	 * check isStarted, so nothing new is queued afterwards.
	 */
	public synchronized void shutdown() {
		if(isStarted) {
			isStarted = false;
			executor.shutdownNow();
			logDebug("NTP clock shutdown");
		}
	}

	/**
	 * Runs on the executor thread. Any failure, including a result that is not initialized, is
	 * caught and stored in lastError. It is reported only while the clock is still started, so
	 * failures caused by shutdown stay quiet. scheduleNextUpdate runs after both success and
	 * failure, which keeps the cycle alive.
	 */
	private void update() {
		if (!isStarted()) {
			return;
		}
		logDebug("NTP clock update");
		try {
			NTPUdpClient client = new NTPUdpClient(isTrace);
			// We want to timeout if a response takes longer than 10 seconds
			client.setDefaultTimeout(10_000);
			client.open();
			try {
				InetAddress inetAddress = InetAddress.getByName(host);
				NtpClockTime clock = client.fetchTime(inetAddress, port, updateIterations, updateIterationDelayMs);
				if (clock != null && clock.isInitialized()) {
					setClock(clock);
				} else {
					throw new Exception("no valid results have been received");
				}
			} finally {
				client.close();
			}
		} catch (Throwable err) {
			this.lastError = err;
			if (isStarted()) {
				String errorMessage = "failed to update NTP from " + host + ":" + port + ", last updated at [" +
						(clockInfo.isInitialized() && clockInfo.clock.getSinceReceived() < Integer.MAX_VALUE ?
								ClockTime.formatLogDate(clockInfo.getClock().getSinceReceived()) : "never") + "]";
				onError(errorMessage, err);
			}
		}
		scheduleNextUpdate();
	}

	/**
	 * An online clock on the fixed schedule gets its next run aligned to a whole minute of NTP
	 * time. With spreadLoad the plain updateInterval is used. A clock that is not initialized or
	 * not received online retries after 20 seconds.
	 */
	public final void scheduleNextUpdate() {
		if(isStarted()) {
			long nextUpdateDelay;
			if(clockInfo.isInitialized() && clockInfo.getClock().isReceivedOnline()) {
				if(!spreadLoad) {
					long time = clockInfo.getTime();
					// Rounds time + updateInterval down to a minute and moves one minute later if
					// that lands under 30 s away. E.g. time 125,000 with interval 300,000 gives
					// 420,000, a delay of 295,000. With interval 20,000 the boundary 120,000 lies
					// behind, so 180,000 is used, a delay of 55,000.
					long nextCheckTime = (time + updateInterval) / 60_000L * 60_000L;
					if(nextCheckTime - time < 30_000L) {
						nextCheckTime = ((time + updateInterval) / 60_000L + 1L) * 60_000L;
					}
					nextUpdateDelay = nextCheckTime - time;
				} else {
					nextUpdateDelay = updateInterval;
				}
			} else {
				nextUpdateDelay = 20_000;// try update in 20 sec
			}
			logDebug("NTP clock scheduling next update in " + nextUpdateDelay);
			executor.schedule(updateTask, nextUpdateDelay, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Publishes the new clock before calling onUpdate, so the callback and getTime agree. The
	 * previous clock is kept only for the log line.
	 */
	public final void setClock(NtpClockTime newClock) {
		ClockTime oldClock = clockInfo.clock;
		clockInfo = new ClockInfo(newClock, isTrace);
		lastError = null;
		onUpdate.accept(clockInfo);
		logUpdateInfo(newClock, oldClock);
	}

	/**
	 * Logs the new time with its round trip and its difference from the previous clock, the local
	 * system clock and the server time. A missing previous clock, or a server time of 0 or less,
	 * is shown as N/A.
	 */
	public final void logUpdateInfo(NtpClockTime newClock, ClockTime lastClock) {
		long lastClockTime = lastClock != null && lastClock.isInitialized() ? lastClock.getTime() : 0;
		
		long newClockTime = newClock.getTime();
		long serverClockTime = TimeProvider.serverCurrentTimeMillis();
		long localClockTime = System.currentTimeMillis();
		
		logInfo("clock update: " 
				+ "new("+ ClockTime.formatLogDate(newClockTime)+", roundtrip "+newClock.getNtpDelay()+ ")"
				+ ", old(" + (lastClockTime > 0 ? ClockTime.formatLogDate(lastClockTime) + ", delta " + (newClockTime - lastClockTime) : "N/A") + ")"
				+ ", local(" + ClockTime.formatLogDate(localClockTime) + ",skew " + (newClockTime - localClockTime)+")"
				+ ", server(" + (serverClockTime > 0 ? ClockTime.formatLogDate(serverClockTime) + ",skew " + (serverClockTime-newClockTime) : "N/A") + ")");
		if(isTrace) {
			logInfo("clock trace "+newClock.getDebugInfo(lastClock));
		}
	}
	
	public synchronized boolean isStarted() {
		return isStarted;
	}

	public long getTime() {
		return clockInfo.getTime();
	}

	public ClockInfo getClockInfo() {
		return this.clockInfo;
	}

	/**
	 * True when the last received sample is younger than the larger of four update intervals and
	 * four hours. E.g. a 2-hour interval allows 8 hours, while a 10-minute interval allows 4
	 * hours.
	 */
	public boolean isUpdated() {
		if(clockInfo.isInitialized()) {
			// 4 * this.updateInterval or 4h, whichever is higher
			long nonUpdateTime = clockInfo.getClock().getSinceReceived();
			return nonUpdateTime < Math.max(updateInterval * 4, (long)1000 * 60 * 60 * 4);
		} else {
			return false;
		}
	}

	/**
	 * Appends the cause's message, or its class name when the message is null. It then logs the
	 * text and passes it, with the current ClockInfo, to onUpdateError.
	 */
	public void onError(String err, Throwable errInfo) {
		if(errInfo != null) {
			err += ", " + (errInfo.getMessage() != null ? errInfo.getMessage() : errInfo.getClass().getSimpleName());
		}
		logError("[NTP] " + err);
		onUpdateError.accept(new Pair<>(err, clockInfo));
	}
	
	public Throwable getLastError() {
		return lastError;
	}

	/**
	 * Snapshot of one clock plus its tracing setting. The setting is decided once at construction
	 * from the flag and the logger's trace switches for NTP and NTPClock.
	 */
	static public class ClockInfo {

		public final ClockTime clock;

		public final ILogger logger;
		public final boolean isTrace;

		public ClockInfo(ClockTime clock, boolean isTrace) {
			this.clock = clock;
			this.logger = AppContext.logger();
			this.isTrace = isTrace || logger.isTrace("NTP") || logger.isTrace(NTPClock.class);
		}

		public long getTime() {
			return clock.getTime();
		}
		
		public ClockTime getClock() {
			return clock;
		}

		public boolean isInitialized() {
			return this.clock.isInitialized();
		}

		/**
		 * Prefix that shows NTP, local and server time side by side; a server time of 0 or less
		 * prints N/A.
		 */
		public String getTracePrefix() {
			long localTime = System.currentTimeMillis();
			long ntpTime = this.getTime();
			long srvTime = TimeProvider.serverCurrentTimeMillis();
			return "[NTP N(" + ClockTime.formatLogTime(ntpTime) + ") L(" + ClockTime.formatLogTime(localTime)
					+ ") S(" + (srvTime > 0 ? ClockTime.formatLogTime(srvTime) : " N/A") + ")] ";
		}

		public boolean isClockTrace(Object reporter) {
			ILogger logger = AppContext.logger();
			return this.isTrace || logger.isTrace(reporter);
		}

		public void trace(Object reporter, String msg) {
			if(isClockTrace(reporter)) {
				AppContext.logger().info(reporter, getTracePrefix() + msg);
			}
		}

	}

}
