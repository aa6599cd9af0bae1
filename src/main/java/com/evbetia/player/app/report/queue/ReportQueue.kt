/*
 * Contract of a queue that is filled with addEntry, drained into per-file partitions with
 * popEntries, and refilled with addBack after a failed write.
 */
package com.evbetia.player.app.report.queue

/** Entries waiting to be written to report files. */
interface ReportQueue<T> {
    /** Adds an entry and returns the queue size. */
    fun addEntry(entry: T): Int

    /** Puts back entries that could not be written, ahead of the ones queued since. */
    fun addBack(entries: List<T>)

    /** Takes the entries that are due (all of them when removeAll), grouped by file prefix. */
    fun popEntries(removeAll: Boolean): List<ReportPartition<T>>

    /**
     * Number of entries currently waiting.
     */
    fun size(): Int
}
