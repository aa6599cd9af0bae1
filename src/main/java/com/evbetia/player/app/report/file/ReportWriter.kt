/*
 * Defines a single-method writer that prints one entry to a PrintWriter, plus one shared writer
 * that hands the work to the entry's own writeReportEntry.
 */
package com.evbetia.player.app.report.file

import com.evbetia.collector.data.IReportEntry

import java.io.IOException
import java.io.PrintWriter

fun interface ReportWriter<T: Any?> {
    @Throws(IOException::class)
    fun writeReportEntry(
        entry: T,
        out: PrintWriter?
    )

    companion object {
        @JvmStatic
        val entryWriter: ReportWriter<IReportEntry> = ReportWriter<IReportEntry> { entry, out ->
            entry.writeReportEntry(out)
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T: IReportEntry> reportEntryWriter(): ReportWriter<T> {
            // One instance serves every subtype, because T is bounded by IReportEntry, which
            // entryWriter accepts.
            return entryWriter as ReportWriter<T>
        }
    }
}
