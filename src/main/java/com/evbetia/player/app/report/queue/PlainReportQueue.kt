/*
 * Appends entries in arrival order and hands popping to the splitter, which takes entries from the
 * front of this list and removes them in place; every method synchronizes on the instance.
 */
package com.evbetia.player.app.report.queue

import com.evbetia.collector.data.IReportEntry

import java.util.ArrayList

class PlainReportQueue<T: IReportEntry>(
    val splitter: ReportSplitter<T>
): ReportQueue<T> {
    private var reportEntries = mutableListOf<T>()

    @Synchronized
    override fun addEntry(entry: T): Int {
        reportEntries.add(entry)
        return reportEntries.size
    }

    @Synchronized
    override fun addBack(entries: List<T>) {
        // Puts the given entries ahead of those still queued, so they are popped first.
        val prevEntries = ArrayList(reportEntries)
        reportEntries.clear()
        entries.forEach { addEntry(it) }
        prevEntries.forEach { addEntry(it) }
    }

    @Synchronized
    override fun popEntries(removeAll: Boolean): List<ReportPartition<T>> {
        return splitter.split(reportEntries, removeAll)
    }

    @Synchronized
    override fun size() = reportEntries.size

    @Synchronized
    fun clear() {
        reportEntries.clear()
    }
}
