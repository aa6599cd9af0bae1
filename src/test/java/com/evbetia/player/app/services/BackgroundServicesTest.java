/*
 * Exercises the player's background services under Robolectric: the log recorder with the
 * notification queue, the guard monitor, the scheduled restart, the restore monitor and the sound
 * service. The app side sends commands through IApplicationServices. host plays Android's part: it
 * takes the intent the app started for a service class and runs its start command, reusing a
 * running controller so the service keeps its state between commands. Time is driven by
 * ShadowSystemClock advances, main looper idling and real sleeps. Kills and restarts are detected
 * through ShadowProcess pids and BootReceiverTest.startupAlarm.
 */
package com.evbetia.player.app.services;

import static com.evbetia.player.app.BootReceiverTest.startupAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.evbetia.player.app.EntryActivity;
import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.services.restore.ViewerRestoreService;
import com.evbetia.stubs.backend.ContentBackendStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** Log recorder, notification queue, guard monitor, restore after inactivity, sound service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final IAndroidAppContext appContext = AndroidAppContext.getInstance();
    /**
     * The services façade that sends the commands host then delivers.
     */
    private final IApplicationServices services = appContext.getApplicationServices();

    /** The host's part: runs the command the app sent to a service (on a running one when given). */
    private <T extends Service> ServiceController<T> host(Class<T> cls, ServiceController<T> running) {
        Intent intent = ManageConsoleTest.nextStarted(cls);
        // withIntent redelivers to the same service instance; without a running controller, a new
        // service is built and created.
        ServiceController<T> service = running != null ? running.withIntent(intent) : Robolectric.buildService(cls, intent).create();
        // The start command runs with flags 0 and start id 1.
        return service.startCommand(0, 1);
    }

    private static <T> T waitFor(Callable<T> value, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        T result = value.call();
        // FALSE counts as "not yet" just like null, so boolean conditions can be awaited. On
        // timeout the last value is returned.
        while ((result == null || Boolean.FALSE.equals(result)) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            result = value.call();
        }
        return result;
    }

    private static File fileLike(File dir, String regex) {
        // listFiles gives null when the directory is missing. Only the first match is taken, in no
        // set order.
        File[] files = dir.listFiles((d, name) -> name.matches(regex));
        return files != null && files.length > 0 ? files[0] : null;
    }

    @Test
    public void theLogRecorderWritesLogcatToFilesAndQueuesItsEnd() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("recordLogsEnabled", true).commit();
        // The queue service is created before recording starts.
        Robolectric.buildService(NotificationQueueService.class).create();
        // The tag "app" gives the file name ending that the regexes below look for.
        services.getLogRecorder().startRecord(app, "app");
        ServiceController<LogRecorderService> recorder = host(LogRecorderService.class, null);

        File dir = services.getLogRecorder().getLogDirectory();
        File log = waitFor(() -> {
            File file = fileLike(dir, ".*_app\\.log");
            // The file must be non-empty and contain the text "logcat -v long -f" before the wait
            // ends.
            return file != null && file.length() > 0 && new String(Files.readAllBytes(file.toPath())).contains("logcat -v long -f") ? file : null;
        }, 10000);
        assertNotNull("logcat writes the file named by the recorder", log);

        services.getLogRecorder().stopRecord(app, false);
        // The stop command goes to the same recorder instance that started the recording.
        host(LogRecorderService.class, recorder);
        List<String> finished = waitFor(() -> {
            // popAllNotifications removes what it returns, so each poll consumes the queue; an
            // empty list maps to null to keep waiting.
            List<String> queued = services.getNotificationQueue().popAllNotifications(app, "QUEUE_LOG_FINISH_NOTIFY");
            return queued.isEmpty() ? null : queued;
        }, 10000);
        assertEquals("the end of the recording is passed through the notification queue", Collections.singletonList("true"), finished);
        // Matches the two double-underscore separators before "app.log.gz" in the finished file's
        // name.
        File done = fileLike(dir, ".*__.*__app\\.log\\.gz");
        assertNotNull("a finished recording is renamed with its end and compressed", done);
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(done))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("--------- beginning of main"));
        }
    }

    @Test
    public void theGuardMonitorRestartsAPlayerWhosePingsStop() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("restartKeepAlive", true).commit();
        // A fixed pid lets wasKilled tell whether this process was the one killed.
        ShadowProcess.setPid(4242);
        // PING_INTERVAL is static and shared by all tests, so the finally block puts back its 30 *
        // 1000 value.
        ViewerActivityGuardMonitorService.PING_INTERVAL = 100;
        try {
            assertTrue(appContext.enableRestartKeepAlive(true, true));
            ServiceController<ViewerActivityGuardMonitorService> guard = host(ViewerActivityGuardMonitorService.class, null);
            // The start command is delivered to the guard created just above.
            services.getGuardMonitor().guardMonitorStart(app);
            host(ViewerActivityGuardMonitorService.class, guard);

            // Worked timing: 9 s pass, a ping comes, then 9 s more, which is 18 s from the start
            // but only 9 s since the ping, and the player is not killed. Then 2 s more is 11 s
            // since the ping and it is killed, so the expiry lies between 9 and 11 s after the
            // last ping.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
            services.getGuardMonitor().guardMonitorPing(app);
            host(ViewerActivityGuardMonitorService.class, guard);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
            // A real 500 ms gives the 100 ms checks several chances to run before asserting that
            // nothing was killed.
            Thread.sleep(500);
            assertFalse("a ping within the expiry keeps the player", ShadowProcess.wasKilled(4242));

            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            assertTrue("past the expiry the player process is killed", waitFor(() -> ShadowProcess.wasKilled(4242), 5000));
            assertEquals("and started again", EntryActivity.class.getName(), startupAlarm().getComponent().getClassName());
            // A restart made by the guard is marked as a fast restart.
            assertTrue(appContext.getAppRuntimeProperties().isFastRestart());
            guard.destroy();
        } finally {
            ViewerActivityGuardMonitorService.PING_INTERVAL = 30 * 1000;
        }
    }

    @Test
    public void aScheduledRestartComesAtTheEndOfTheItemPlayingAtItsTime() throws Exception {
        // This test starts its own backend, and the finally block stops it even when an assert
        // fails.
        ContentBackendStandIn backend = new ContentBackendStandIn();
        backend.start();
        try {
            appContext.getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
            backend.putMedia("photo.png", PlayScreenTest.png(Color.BLUE), "image/png");
            backend.putMedia("photo2.png", PlayScreenTest.png(Color.RED), "image/png");
            ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("S1", "Lobby");
            screen.playlist("PL1").item("photo.png", 5);
            screen.playlist("PL1").item("photo2.png", 5);
            backend.putScreen(screen);
            AppContext.sharedStore().setScreenKey("S1");
            // restart times at the next two minutes: the next one comes a minute after the viewer sets its restart
            // (the schedule keeps the seconds of the time it is set at)
            Set<String> times = new HashSet<>();
            // Worked example: at 10:15:30 the set holds "10:16" and "10:17". The set would
            // collapse duplicates, but the two minutes always differ.
            Calendar next = Calendar.getInstance();
            for (int i = 0; i < 2; i++) {
                next.add(Calendar.MINUTE, 1);
                times.add(String.format("%02d:%02d", next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE)));
            }
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("restartScheduleEnabled", true)
                    .putStringSet("restartSchedule", times).commit();
            ShadowProcess.setPid(4343);
            ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
            List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
            assertEquals("photo.png", PlayScreenTest.waitForStart(viewer.get(), started, 1, 20000));

            // A real 61 s wait passes the first scheduled minute while photo.png, 5 s long, is
            // still playing.
            Thread.sleep(61000);
            assertFalse("at its time the restart waits for the item to end", ShadowProcess.wasKilled(4343));
            // Six seconds of looper time pass the end of photo.png's 5 s.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            assertTrue("then the player process is killed", waitFor(() -> ShadowProcess.wasKilled(4343), 10000));
            assertEquals("and started again", EntryActivity.class.getName(), startupAlarm().getComponent().getClassName());
            // Only photo.png ever started, so the restart came before photo2.png began.
            assertEquals(Collections.singletonList("photo.png"), started);
            viewer.pause().stop().destroy();
        } finally {
            backend.stop();
        }
    }

    @Test
    public void theRestoreServiceBringsThePlayerBackAfterInactivity() throws Exception {
        // Worked timing: with interval "5", there is no start 3 s after the monitor begins and a
        // start by 6 s, which fits a 5 s interval.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("startOnInactivity", true).putString("startOnInactivityInterval", "5").commit();
        // Overlay permission is granted before the monitor starts.
        ShadowSettings.setCanDrawOverlays(true);
        // as the viewer does when it stops
        services.getViewerRestore().restoreMonitorStart(app);
        host(ViewerRestoreService.class, null);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Thread.sleep(1500);
        // A null startup alarm means no restart is scheduled yet.
        assertEquals(null, startupAlarm());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Intent start = waitFor(() -> startupAlarm(), 5000);
        assertEquals(EntryActivity.class.getName(), start.getComponent().getClassName());
        // The monitor's next command to its own service is a cancel.
        Intent cancel = waitFor(() -> ManageConsoleTest.nextStarted(ViewerRestoreService.class), 5000);
        assertEquals("the monitor ends its service", "RESTORE_VIEW_MONITOR_CANCEL", cancel.getAction());
    }

    @Test
    public void theSoundServicePlaysItsFilesInTurn() throws Exception {
        List<String> files = new ArrayList<>();
        for (String name : new String[]{"one.mp3", "two.mp3"}) {
            File file = new File(app.getFilesDir(), name);
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            // Each file gets media info with a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            files.add(file.getAbsolutePath());
        }
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        List<String> errors = new ArrayList<>();

        // The missing middle file is reported through the callback before any looper idling. Three
        // players are still created, one per path, so the second file's player is at index 2.
        appContext.getSoundService().playSoundFilesSequentially(Arrays.asList(files.get(0), "/no/such.mp3", files.get(1)), error -> {
            errors.add(error);
            return Unit.INSTANCE;
        });
        assertEquals(Collections.singletonList("File /no/such.mp3 doesn't exist"), errors);
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // After one idle, only the first player has started; the one for the second file waits,
        // initialized.
        assertEquals(ShadowMediaPlayer.State.INITIALIZED, shadowOf(players.get(2)).getState());
        // 1100 ms passes the first file's 1000 ms duration, so it ends and the next player starts.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(2)).getState());
    }
}
