/*
 * Drives the bug-report flow against a local bug-report server that accepts one user. The settings
 * screen builds a debug zip and starts BugReportActivity with it. submit() fills in the form and
 * presses send, and waitFor() polls until the activity shows a result. One test checks that an
 * accepted login uploads the zip and shows the report's id and link. The other checks that a
 * refused login uploads nothing and keeps the send form.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.evbetia.player.R;
import com.evbetia.stubs.bugreport.BugReportStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The debug-info zip goes to the bug-report server; the report's id and link are shown. */
@RunWith(RobolectricTestRunner.class)
public class BugReportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server accepts only this user name and password. The first test logs in with them and
     * the second with a wrong password.
     */
    private final BugReportStandIn server = new BugReportStandIn("tech", "s3cret");

    @Before
    public void startServer() throws Exception {
        server.start();
        // The app reads the bug-report server URL from this default-preferences key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("signage.backend.bugreport", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static <T> T waitFor(Callable<T> value, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The first call happens before any idling, so a value already present returns at once. On
        // timeout the result is still null, and the caller's assert fails with its message.
        T result = value.call();
        while (result == null && System.currentTimeMillis() < end) {
            // Idling lets main-thread callbacks, such as results posted back by background work,
            // run between polls.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            result = value.call();
        }
        return result;
    }

    private BugReportActivity submit(Intent intent, String user, String password) {
        BugReportActivity report = Robolectric.buildActivity(BugReportActivity.class, intent).setup().get();
        ((EditText) report.findViewById(R.id.userEditText)).setText(user);
        ((EditText) report.findViewById(R.id.passwordEditText)).setText(password);
        ((EditText) report.findViewById(R.id.descriptionEditText)).setText("screen stays black");
        // The click only starts the upload; results arrive later, which is why callers wait.
        report.findViewById(R.id.submitButton).performClick();
        return report;
    }

    private static String text(BugReportActivity report, int id) {
        String text = ((EditText) report.findViewById(id)).getText().toString();
        // Empty becomes null so that waitFor() keeps polling until the field is filled.
        return text.isEmpty() ? null : text;
    }

    @Test
    public void theSettingsDebugZipIsUploadedAndItsReportShown() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference zip = settings.findPreference("createDebugInfoZip");
        // The click listener is called directly, as a tap on the preference would call it.
        zip.getOnPreferenceClickListener().onPreferenceClick(zip);
        Intent intent = waitFor(() -> shadowOf(settings).getNextStartedActivity(), 30000);
        assertNotNull("the zip is handed to the bug report screen", intent);

        BugReportActivity report = submit(intent, "tech", "s3cret");
        String id = waitFor(() -> text(report, R.id.reportIdEditText), 20000);
        // The id is "1" because this is the server's first report. The message adds the latest
        // toast to explain a failure.
        assertEquals("shown: " + ShadowToast.getTextOfLatestToast(), "1", id);
        assertEquals(server.baseUrl() + "/bugreport/view/1", text(report, R.id.reportLinkEditText));
        assertEquals(View.VISIBLE, report.findViewById(R.id.dataLayout).getVisibility());

        BugReportStandIn.Report kept = server.reports.get(0);
        assertEquals("screen stays black", kept.description);
        boolean hasInfo = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(kept.zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // The entry may sit in any directory of the zip; only the file name info.json is
                // checked.
                hasInfo |= entry.getName().endsWith("/info.json");
            }
        }
        assertTrue("the uploaded zip holds the player info", hasInfo);
    }

    @Test
    public void aRefusedLoginUploadsNothing() throws Exception {
        File zip = File.createTempFile("debugInfo", ".zip");
        Files.write(zip.toPath(), new byte[]{'P', 'K', 5, 6});
        BugReportActivity report = submit(new Intent(app, BugReportActivity.class).putExtra(BugReportActivity.EXTRA_ZIP, zip), "tech", "wrong");
        String shown = waitFor(() -> {
            String toast = ShadowToast.getTextOfLatestToast();
            // Older toasts are ignored until one carries the server's 401 status.
            return toast != null && toast.contains("login request response code is not 200: 401") ? toast : null;
        }, 20000);
        assertNotNull("the refusal is shown", shown);
        assertEquals(View.VISIBLE, report.findViewById(R.id.sendLayout).getVisibility());
        assertEquals(null, text(report, R.id.reportIdEditText));
        assertTrue(server.reports.isEmpty());
    }
}
