package com.evbetia.player.app.report.upload

import com.evbetia.player.app.conf.IAppContext
import java.io.File

/** Where and as whom a PlatformS3Client uploads. */
class PlatformS3ClientConf(
    val regionName: String,
    val bucketName: String,
    val bucketPath: String,
    val accessKey: String,
    val accessSKey: String,
    val tmpPath: File,
    val logName: String,
    val appContext: IAppContext,
)
