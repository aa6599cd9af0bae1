/*
 * Keeps one entry per key and merges each new entry into the stored one with add, so the queue
 * holds running aggregates; every method synchronizes on the instance.
 */
package com.evbetia.player.app.report.queue

import com.evbetia.collector.data.IAggregatableReportEntry

import java.util.ArrayList
import java.util.Collections

class AggregateReportQueue: ReportQueue<IAggregatableReportEntry<*>> {
    private val reportEntries = mutableMapOf<Any, IAggregatableReportEntry<*>>()

    @Synchronized
    override fun addEntry(entry: IAggregatableReportEntry<*>): Int {
        // Removing before reinserting moves the key to the end of the insertion-ordered map.
        val prevEntry = reportEntries.remove(entry.key)
        // The previous entry absorbs the new one in place; if no entry had this key, the new one
        // is stored as is.
        val resEntry = prevEntry?.apply { add(entry) } ?: entry
        reportEntries[resEntry.key] = resEntry
        return reportEntries.size
    }

    @Synchronized
    override fun addBack(entries: List<IAggregatableReportEntry<*>>) {
        // Re-adds the given entries first and the current ones after, so a current entry with the
        // same key is merged into the given one.
        val prevEntries = ArrayList(reportEntries.values)
        reportEntries.clear()
        entries.forEach { addEntry(it) }
        prevEntries.forEach { addEntry(it) }
    }

    @Synchronized
    override fun popEntries(removeAll: Boolean): List<ReportPartition<IAggregatableReportEntry<*>>> {
        if (reportEntries.isEmpty()) {
            return Collections.emptyList()
        }
        val resultList = ArrayList<IAggregatableReportEntry<*>>(reportEntries.size)
        resultList.addAll(reportEntries.values)

        reportEntries.clear()
        // All entries go into one partition with an empty prefix, whatever removeAll is.
        return mutableListOf(
            ReportPartition("", resultList)
        )
    }

    @Synchronized
    operator fun get(key: Any) = reportEntries[key]!!

    @Synchronized
    override fun size() = reportEntries.size
}
