/*
 * Holds two shared ReportSaveWorkerConf presets, one for play counts and one for impressions,
 * exposed as static fields for Java callers.
 */
package com.evbetia.player.app.report

import com.evbetia.player.app.report.file.ReportSaveWorkerConf

class AppReportConf {
    companion object {
        @JvmStatic
        val playCountSaveConf = ReportSaveWorkerConf(
            "PlayCount",
            "play",
            "mpr",
            1000,
            1200,
            120,
            120,
            2592000000L,
            10000
        )

        /**
         * Apart from its three strings, differs from playCountSaveConf only in the sixth, eighth
         * and ninth arguments.
         */
        @JvmStatic
        val impressionSaveConf = ReportSaveWorkerConf(
            "Impression",
            "impression",
            "imr",
            1000,
            1200,
            900,
            120,
            172800000L,
            500
        )
    }
}
