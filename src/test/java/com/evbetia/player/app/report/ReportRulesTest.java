package com.evbetia.player.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntryParser;
import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.collector.data.impl.ReportEntryReader;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.report.data.ImpressionReportEntry;
import com.evbetia.player.app.report.monitor.MonitorUpdateWorker;
import com.evbetia.player.app.report.queue.AggregateReportQueue;
import com.evbetia.stubs.reports.ReportCollectorStandIn;
import com.evbetia.util.RowTokenizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules the report uploads rest on: row formats, aggregation, batching, retry, the 409 answer. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

    private final ReportCollectorStandIn collector = new ReportCollectorStandIn();

    @Before
    public void start() throws Exception {
        collector.start();
    }

    @After
    public void stop() {
        collector.stop();
    }

    @Test
    public void rowsAreAggregatedByKeyAndReadBackByTheCollectorParser() throws Exception {
        // The two a.png rows share the same screen, playlist and creative, so they merge. The
        // event row stays separate, which leaves 2 entries.
        AggregateReportQueue queue = new AggregateReportQueue();
        queue.addEntry(new MediaReportEntry(1000L, "S1", "PL1", "PL1", "a.png", null, 5000L, 1L));
        queue.addEntry(new EventReportEntry(1500L, "S1", "door", 1L));
        queue.addEntry(new MediaReportEntry(2000L, "S1", "PL1", "PL1", "a.png", null, 4000L, 1L));
        assertEquals("plays of one item merge", 2, queue.size());

        // The stream is a header row followed by the popped entries, gzipped and then read back
        // through the collector's own reader.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (PrintWriter out = new PrintWriter(new GZIPOutputStream(zipped))) {
            ReportEntryFactory.getDefault().createHeaderEntry(3000L, "P1").writeReportEntry(out);
            // All entries come back in the first batch, and popping removes them from the queue,
            // as the size check after the block shows.
            for (IAggregatableReportEntry<?> entry : queue.popEntries(true).get(0).getEntries()) {
                entry.writeReportEntry(out);
            }
        }
        assertEquals(0, queue.size());

        ReportEntryReader reader = new ReportEntryReader(new ByteArrayInputStream(zipped.toByteArray()), new MediaReportEntryParser());
        IReportHeader header = (IReportHeader) reader.readEntry();
        assertEquals("P1", header.getReporterId());
        assertEquals(3000L, (long) header.getReporterTime());
        IEventReportEntry event = (IEventReportEntry) reader.readEntry();
        assertEquals("door", event.getKey().getEventType());
        assertEquals(1L, event.getCount());
        // The merged row sums its counts and durations, 1+1=2 plays and 5000+4000=9000 ms, and
        // keeps the report time of the later play, 2000.
        IMediaReportEntry media = (IMediaReportEntry) reader.readEntry();
        assertEquals("a merged entry moves to the end", "a.png", media.getKey().getCreativeKey());
        assertEquals(2L, media.getPlayCount());
        assertEquals(9000L, media.getPlayDuration());
        assertEquals("the latest play's time", 2000L, media.getReportTime());
        // Null marks the end of the stream, so no extra rows were written.
        assertNull(reader.readEntry());
    }

    @Test
    public void anImpressionRowReadsBackAsItWasWritten() throws Exception {
        StringWriter written = new StringWriter();
        try (PrintWriter out = new PrintWriter(written)) {
            new ImpressionReportEntry("P1", "S1", "PL1", "C1", "a.png", "image", "k;1", "banner", 3600, 2000L, 5000L, 2L, 1L, "m").writeReportEntry(out);
        }
        RowTokenizer row = new RowTokenizer();
        // nextRow reports whether a full row was read from the buffer.
        assertTrue(row.nextRow(CharBuffer.wrap(written.toString())));
        ImpressionReportEntry read = new ImpressionReportEntry();
        read.parseReportEntry(row);
        StringWriter again = new StringWriter();
        try (PrintWriter out = new PrintWriter(again)) {
            read.writeReportEntry(out);
        }
        assertEquals(written.toString(), again.toString());
    }

    @Test
    public void mediaReportsGoInGzipBatchesAndStayUntilTheCollectorTakesThem() throws Exception {
        File dir = Files.createTempDirectory("mpr").toFile();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            files.add(reportFile(dir, "P1--" + i + ".mpr", 1400));
        }
        File old = reportFile(dir, "P0--old.mpr", 1);
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        ReportCollectorClient client = new ReportCollectorClient("P1");

        // With the collector failing, the upload throws, yet the old file is still removed while
        // the recent files stay for the next attempt.
        collector.setFailing(true);
        try {
            client.uploadMediaReportData(collector.baseUrl(), listed(dir));
            fail("a failed upload throws");
        } catch (IOException expected) {
        }
        assertFalse("a report older than 30 days is dropped unsent", old.exists());
        for (File file : files) assertTrue("kept for the next upload", file.exists());

        collector.setFailing(false);
        client.uploadMediaReportData(collector.baseUrl(), listed(dir));
        List<ReportCollectorStandIn.Upload> sent = new ArrayList<>();
        for (ReportCollectorStandIn.Upload upload : collector.uploads("report/submit/media")) {
            if (upload.status == 200) sent.add(upload);
        }
        assertTrue("some 35 KB of gzip a file, at most 128 KiB a request: " + sent.size(), sent.size() >= 2);
        int mediaRows = 0;
        for (ReportCollectorStandIn.Upload upload : sent) {
            assertEquals("GZIP", upload.query.get("fmt"));
            assertTrue(upload.rows.get(0).startsWith("h;1;P1;"));
            // Each upload's first row is the header, so it is left out of the count.
            mediaRows += upload.rows.size() - 1;
        }
        // 5 files × 1400 rows = 7000 shows that every recent row was sent exactly once and the
        // dropped file's row was not sent.
        assertEquals(7000, mediaRows);
        for (File file : files) assertFalse("sent files are deleted", file.exists());
    }

    @Test
    public void aConflictAnswerToTheStatusMakesTheNextRunSendTheFullInfo() {
        IAppContext appContext = AppContext.getInstance();
        appContext.getEnvConf().getPreferences().putString("signage.backend.monitor", collector.baseUrl());
        // the test drives the runs itself
        ScheduledThreadPoolExecutor idle = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
                return null;
            }
        };
        MonitorUpdateWorker worker = new MonitorUpdateWorker(appContext, idle, new ReportCollectorClient("P1"));
        worker.start();

        // The first run sends the full info once.
        worker.updatePlayerInfo();
        assertEquals(1, collector.uploads("monitor/submit/info").size());
        // Advances the main looper's clock by six seconds before the next run.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        collector.askForInfo();
        worker.updatePlayerInfo();
        assertEquals(409, collector.uploads("monitor/submit/status").get(0).status);
        assertEquals("nothing changed, but the collector asked", 1, collector.uploads("monitor/submit/info").size());
        worker.updatePlayerInfo();
        List<ReportCollectorStandIn.Upload> info = collector.uploads("monitor/submit/info");
        assertEquals(2, info.size());
        // The resent info row is expected to start with the "i;3;" prefix.
        assertTrue(info.get(1).rows.get(0).startsWith("i;3;"));
        // Stops the executor's thread so it does not outlive the test.
        idle.shutdownNow();
    }

    /**
     * Writes one media row per i, with report time 1000+i and a random creative key each, so that
     * files of the same row count have similar size and nothing in them merges.
     */
    private static File reportFile(File dir, String name, int rows) throws IOException {
        File file = new File(dir, name);
        try (PrintWriter out = new PrintWriter(file)) {
            for (int i = 0; i < rows; i++) {
                new MediaReportEntry(1000L + i, "S1", "PL1", "PL1", UUID.randomUUID().toString(), null, 5000L, 1L)
                        .writeReportEntry(out);
            }
        }
        return file;
    }

    private static java.util.Iterator<File> listed(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives no order, so sorting by path makes "P0--old.mpr" come before "P1--0" to
        // "P1--4" on every run.
        Arrays.sort(files);
        return Arrays.asList(files).iterator();
    }
}
