package com.evbetia.player.app.report.queue

/** Entries that go into one report file, whose name starts with prefix. */
class ReportPartition<T>(val prefix: String, val entries: List<T>)
