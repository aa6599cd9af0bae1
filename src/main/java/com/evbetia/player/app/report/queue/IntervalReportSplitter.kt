/*
 * Splits a time-ordered entry list into partitions, one for each run of entries that share a time
 * chunk and prefix, and removes the emitted entries from the caller's list. Chunks start at
 * multiples of chunkIntervalMs, which is 15 minutes by default. Unless removeAll is set, it emits
 * only entries that fall before the chunk holding the current time minus one ms, so the chunk
 * still filling stays queued.
 */
package com.evbetia.player.app.report.queue

import com.evbetia.player.util.time.TimeProvider

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList

class IntervalReportSplitter<T>(
    private val getEntryTimeUtc: (entry: T) -> Long,
    private val timeProvider: TimeProvider,
    private val chunkIntervalMs: Long = (15 * 60 * 1000).toLong(),
    private val getEntryChunkPrefix: (time: Long, entry: T) -> String = { _, _ -> "" }

): ReportSplitter<T> {
    override fun split(
        entries: MutableList<T>,
        removeAll: Boolean
    ): List<ReportPartition<T>> {
        if (entries.isEmpty()) {
            return Collections.emptyList()
        }

        val retainedList = LinkedList(entries)
        val partitions = ArrayList<ReportPartition<T>>(entries.size)
        // With the default interval and the current time at 10:07, maxTime is 10:00, so an entry
        // at 09:59 is emitted and one at 10:00 stays.
        val maxTime = if (!removeAll) {
            getChunkTimeUtc(timeProvider.currentTime - 1)
        } else {
            Long.MAX_VALUE
        }

        var curChunkTime = -1L
        var curChunkPrefix = ""
        val curChunkEntries = ArrayList<T>()

        while (retainedList.isNotEmpty() && (removeAll || getEntryTimeUtc(retainedList.first()) < maxTime)) {
            val entry = retainedList.removeFirst()
            val entryChunkTime = getChunkTimeUtc(getEntryTimeUtc(entry))
            var entryPrefix = getEntryChunkPrefix(entryChunkTime, entry)
            // An empty prefix falls back to the chunk start time as text, so every partition gets
            // a nonempty prefix.
            if (entryPrefix.isEmpty()) {
                entryPrefix = entryChunkTime.toString()
            }

            if (entryChunkTime != curChunkTime || entryPrefix != curChunkPrefix) {
                // A chunk earlier than the current one means the input was unsorted; the throw
                // happens before entries is cleared, so the caller's list is left unchanged.
                if (entryChunkTime < curChunkTime) {
                    throw IllegalArgumentException("entry list time is decreasing")
                }
                // On the first entry curChunkEntries is still empty, so nothing is added.
                addPartition(curChunkPrefix, curChunkEntries, partitions)
                curChunkPrefix = entryPrefix
                curChunkTime = entryChunkTime
            }
            curChunkEntries.add(entry)
        }

        addPartition(curChunkPrefix, curChunkEntries, partitions)

        entries.clear()
        entries.addAll(retainedList)

        return partitions
    }

    private fun addPartition(
        prefix: String,
        chunkEntries: MutableList<T>,
        partitions: MutableList<ReportPartition<T>>
    ) {
        if (chunkEntries.isNotEmpty()) {
            val partition = ReportPartition(
                prefix,
                ArrayList(chunkEntries)
            )
            partitions.add(partition)

            chunkEntries.clear()
        }
    }

    private fun getChunkTimeUtc(timeUtc: Long): Long {
        // Integer division rounds down for nonnegative times, e.g. 1,000,000 ms with a 900,000 ms
        // interval gives 900,000.
        return ((timeUtc / chunkIntervalMs) * chunkIntervalMs)
    }
}
