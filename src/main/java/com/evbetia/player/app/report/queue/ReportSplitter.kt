/*
 * Splitting step for report queues: it mutates the list it is given and returns the removed
 * entries as partitions.
 */
package com.evbetia.player.app.report.queue

/** Takes the due entries out of a queue's list and groups them into partitions. */
interface ReportSplitter<T> {
    fun split(entries: MutableList<T>, removeAll: Boolean): List<ReportPartition<T>>
}
