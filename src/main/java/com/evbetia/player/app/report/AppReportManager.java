/*
 * Builds and runs the player's reporting pipelines: a monitor updater, a play-count pipeline and
 * an impression pipeline. In each pipeline a save worker takes entries and produces report files,
 * which a paired upload worker later fetches and sends. Play counts and events share one
 * aggregating queue and are uploaded through a ReportCollectorClient to the media report URL.
 * Impressions go through a plain queue that is split into time chunks, and an S3 handler uploads
 * them using the impression saver's temporary storage. The constructor only wires the parts
 * together. init starts the workers when reporting is enabled, the report methods hand entries to
 * the savers, and shutdown stops the workers and then waits on the shared executor pool.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.report.data.ImpressionReportEntry;
import com.evbetia.player.app.report.data.ImpressionReportQueueEntry;
import com.evbetia.player.app.report.file.ReportSaveWorker;
import com.evbetia.player.app.report.file.ReportSaveWorkerConf;
import com.evbetia.player.app.report.file.ReportWriter;
import com.evbetia.player.app.report.monitor.MonitorUpdateWorker;
import com.evbetia.player.app.report.queue.AggregateReportQueue;
import com.evbetia.player.app.report.queue.IntervalReportSplitter;
import com.evbetia.player.app.report.queue.PlainReportQueue;
import com.evbetia.player.app.report.upload.ReportUploadS3Handler;
import com.evbetia.player.app.report.upload.ReportUploadWorker;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.ExecutorPool;
import com.evbetia.player.util.time.TimeProvider;

import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.StringUtils;

/**
 * Application report manager
 * Provides facade for the various report save/upload related functionality
 */

public class AppReportManager extends Loggable implements IReportManager {

    IAppContext appContext;
    /**
     * Read once from the player info. It is passed to the collector client and both savers, and
     * stamped into every impression entry.
     */
    final String playerId;

    final TimeProvider timeProvider;
    private final MonitorUpdateWorker monitorUpdater;

    /* play count report workers */
    private final ReportSaveWorker<IAggregatableReportEntry<?>, AggregateReportQueue> playCountSaver;
    private final ReportUploadWorker playCountUploader;

    /* impression report workers */
    private final ReportSaveWorker<ImpressionReportQueueEntry, PlainReportQueue<ImpressionReportQueueEntry>> impressionSaver;
    private final ReportUploadWorker impressionUploader;

    private final ExecutorPool executors;


    public AppReportManager(IAppContext appContext)
    {
        this.appContext = appContext;

        ExecutorPool.Builder execPoolBuilder = new ExecutorPool.Builder(appContext);
        // The default time provider supplies the entry timestamps, the collector client's clock
        // and the impression splitter's clock.
        timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;

        playerId = appContext.getPlayerInfo().getPlayerId();

        ReportCollectorClient reportCollector = new ReportCollectorClient(
                playerId,
                timeProvider::getCurrentTime
        );

        // Each worker asks the same builder for an executor named after itself. The builder is
        // later handed to ExecutorPool, and shutdown calls its shutdownAll.
        ScheduledExecutorService monitorUpdateExec = execPoolBuilder.createWorkerExecutor(
                MonitorUpdateWorker.class.getSimpleName());
        monitorUpdater = new MonitorUpdateWorker(appContext, monitorUpdateExec, reportCollector);

        logInfo("play report upload url=" + appContext.getMediaReportUrl());
        /* play count report save worker */
        ReportSaveWorkerConf saveConf = AppReportConf.getPlayCountSaveConf();
        ScheduledExecutorService saverExecutor = execPoolBuilder.createWorkerExecutor(
                ReportSaveWorker.class.getSimpleName() + saveConf.getName());
        // Takes play-count and event entries as IAggregatableReportEntry through an
        // AggregateReportQueue and writes them with the shared report entry writer.
        playCountSaver =
                new ReportSaveWorker<>(
                        appContext,
                        saveConf,
                        saverExecutor,
                        new AggregateReportQueue(),
                        ReportWriter.reportEntryWriter(),
                        timeProvider,
                        playerId
                );

        /* play count report upload worker */
        ScheduledExecutorService uploaderExecutor = execPoolBuilder.createWorkerExecutor(
                ReportUploadWorker.class.getSimpleName());
        // Gets its files from the play-count saver. The lambda reads the media report URL each
        // time it uploads, not once at construction, and the upload period comes from
        // appContext.getReportInteval().
        playCountUploader =
                new ReportUploadWorker(
                        appContext,
                        uploaderExecutor,
                        () -> ReportSaveWorker.getReportFiles(playCountSaver),
                        (doc) -> reportCollector.uploadMediaReportData(
                                appContext.getMediaReportUrl(),
                                doc
                        ),
                        appContext.getReportInteval(),
                        saveConf.getName()+"Upload"
                );

        /* impression report workers */
        ReportSaveWorkerConf impressionConf = AppReportConf.getImpressionSaveConf();

        /* chunk interval in milliseconds */
        final long chunkInterval = ((long)impressionConf.getQueueFlushIntervalSec()) * 1000;
        ScheduledExecutorService impressionSaverExec = execPoolBuilder.createWorkerExecutor(
                ReportSaveWorker.class.getSimpleName() + impressionConf.getName());
        // chunkInterval is the impression flush interval in milliseconds. It is computed as a
        // long, so the multiplication by 1000 cannot overflow an int: 300 s gives 300000. The
        // splitter groups impression entries by play end time into chunks of that length and names
        // each chunk with formatImpressionPrefix.
        IntervalReportSplitter splitter = new IntervalReportSplitter<ImpressionReportQueueEntry>(
                ImpressionReportEntry::getPlayEndUtc,
                timeProvider,
                chunkInterval,
                (ts, el) -> formatImpressionPrefix(chunkInterval, ts, el));

        impressionSaver = new ReportSaveWorker<ImpressionReportQueueEntry, PlainReportQueue<ImpressionReportQueueEntry>>(
                appContext,
                impressionConf,
                impressionSaverExec,
                new PlainReportQueue<>(splitter),
                ReportWriter.reportEntryWriter(),
                timeProvider,
                playerId
                );
        // Given the impression saver's reportTmpStorage, so this handler works on the same stored
        // files that the saver produces.
        ReportUploadS3Handler s3Uploader = new ReportUploadS3Handler(
                appContext,
                impressionConf.getName() + "S3",
                impressionSaver.reportTmpStorage);
        ScheduledExecutorService impressionUploadExec = execPoolBuilder.createWorkerExecutor(
                ReportUploadWorker.class.getSimpleName() );
        // The upload period is half the chunk length. A flush interval of 300 s gives (300 * 1000)
        // / 2 = 150000 ms, so uploads run twice per chunk length.
        impressionUploader = new ReportUploadWorker(
                appContext,
                impressionUploadExec,
                () -> ReportSaveWorker.getReportFiles(impressionSaver),
                (files) -> s3Uploader.upload(files),
                (impressionConf.getQueueFlushIntervalSec() * 1000) / 2 ,
                impressionConf.getName() + "Upload"
        );

        // Built only after every worker executor has been requested from the builder, with a
        // logger tied to this manager.
        this.executors = new ExecutorPool(execPoolBuilder, new ObjectLogger(appContext.getLogger(), this));
    }

    /**
     * The interval is written in whole minutes and the timestamp in whole seconds, both by integer
     * division. For example, a chunkInterval of 300000 gives "5" and a timestamp of 1234567000
     * gives "1234567". An interval under 60000 gives "0".
     */
    private String formatImpressionPrefix(Long chunkInterval, Long timestamp, ImpressionReportQueueEntry el) {
        return ReportUploadS3Handler.encodePathPrefix(
                "interval",
                ""+chunkInterval/60000,
                ""+timestamp/1000,
                el.companyKey
        );
    }

    /**
     * Uses the passed appContext, not the field. When reporting is disabled, no worker is started
     * here, yet shutdown still calls stop on all of them.
     */
    public void init(IAppContext appContext)
    {
        logDebug("initializing report manager");
        if(appContext.isReportingEnabled()) {
            monitorUpdater.start();
            playCountSaver.start();
            playCountUploader.start();
            impressionSaver.start();
            impressionUploader.start();
        } else {
            logDebug("play count report is disabled");
        }
    }

    public void shutdown()
    {
        // The workers are stopped before the executors are shut down, and shutdownAll is given a
        // limit of 8000.
        logDebug("stopping report manager");
        monitorUpdater.stop();
        playCountSaver.stop();
        playCountUploader.stop();
        impressionSaver.stop();
        impressionUploader.stop();

        try {
            executors.shutdownAll(8000);
        } catch (InterruptedException e) {
            // An interrupt ends the wait and is only logged; the method returns normally.
            logWarning("shutdown was interrupted");
        }
    }

    @Override
    public void reportWidgetPlay(WidgetPlayReport event, ImpressionData impression)
    {
        if(appContext.isReportingEnabled()) {
            // One timestamp is shared, so the play-count entry and the impression entry for the
            // same play carry the same time.
            final long now = timeProvider.getCurrentTime();
            if (impression.isPlayCountEnabled()) {
                reportPlay(new MediaReportEntry(
                        now,
                        event.screenKey,
                        event.mainPlaylistKey,
                        event.playlistKey,
                        event.creativeKey,
                        event.mediaKey,
                        event.widgetName,
                        event.w,
                        event.h,
                        event.flags,
                        event.duration,
                        event.count,
                        event.clickCount));
            }
            if (impression.isImpressionEnabled()) {
                // The impression's time-zone field is the default zone's offset at now in seconds;
                // for example, UTC+2 gives 7200000 / 1000 = 7200. Only impressions carry
                // companyKey and the impression key.
                reportImpression(new ImpressionReportQueueEntry(
                        playerId,
                        event.companyKey,
                        event.screenKey,
                        event.playlistKey,
                        event.creativeKey,
                        event.mediaKey,
                        event.mediaType,
                        impression.impressionKey,
                        event.widgetName,
                        TimeZone.getDefault().getOffset(now) / 1000,
                        now,
                        event.duration,
                        event.count,
                        event.clickCount,
                        ""
                ));
            }
        }
    }

    @Override
    public void reportItemPlay(ItemPlayReport event, ImpressionData impression)
    {
        if(appContext.isReportingEnabled()) {
            final long now = timeProvider.getCurrentTime();
            if (impression.isPlayCountEnabled()) {
                // The item key is mediaKey when it is not blank, otherwise creativeKey. For
                // example, creative "c1" with media " " reports "c1".
                String itemKey = event.creativeKey;
                if(!StringUtils.isBlank(event.mediaKey))
                    itemKey = event.mediaKey;
                reportPlay(new MediaReportEntry(
                        now,
                        event.screenKey,
                        event.mainPlaylistKey,
                        event.playlistKey,
                        itemKey,
                        null,
                        event.duration,
                        event.count));
            }
            if (impression.isImpressionEnabled() && appContext.isReportingEnabled()) {
                // The widget name is null and the click count is 0, unlike the widget path, which
                // passes its own name and click count.
                reportImpression(new ImpressionReportQueueEntry(
                        playerId,
                        event.companyKey,
                        event.screenKey,
                        event.playlistKey,
                        event.creativeKey,
                        event.mediaKey,
                        event.mediaType,
                        impression.impressionKey,
                        null,
                        TimeZone.getDefault().getOffset(now) / 1000,
                        now,
                        event.duration,
                        event.count,
                        // clicks are not reported for media items
                        0,
                        ""
                ));
            }
        }
    }

    @Override
    public void reportEvent(String screenKey, String event, long count)
    {
        if(appContext.isReportingEnabled()) {
            // Events go into the play-count saver, so they are queued and uploaded together with
            // play counts to the media report URL.
            reportPlay(new EventReportEntry(
                    timeProvider.getCurrentTime(),
                    screenKey,
                    event,
                    count));
        }
    }

    private void reportPlay(IAggregatableReportEntry<?> entry)
    {
        // Only hands the entry to the play-count save worker. Saving and uploading are left to the
        // workers started in init.
        playCountSaver.add(entry);
    }

    private void reportImpression(ImpressionReportQueueEntry entry)
    {
        impressionSaver.add(entry);
    }
}
