package com.evbetia.player.app.report.file

/**
 * Settings of one ReportSaveWorker: its name, the folder under reports/ and the file extension,
 * when the queue is flushed to disk (size and interval) and when entries are discarded, the delay
 * of the first run, and the age and number of files kept.
 */
class ReportSaveWorkerConf(
    val name: String,
    val directoryName: String,
    val fileExtension: String,
    val queueSizeFlushTrigger: Int,
    val queueOverflowDiscard: Int,
    val queueFlushIntervalSec: Int,
    val initDelaySec: Int,
    val cleanupFileAge: Long,
    val maxFileCount: Int,
) {
    /** Traces every entry that is written. */
    var xTrace: Boolean = false
}
