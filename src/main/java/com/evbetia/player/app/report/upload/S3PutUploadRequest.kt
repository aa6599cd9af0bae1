package com.evbetia.player.app.report.upload

import java.io.File

/** One file to upload under objectKey (relative to the bucket path). */
class S3PutUploadRequest(val objectKey: String, val file: File)
