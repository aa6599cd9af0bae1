package com.evbetia.player.app.report.upload

/** Uploads files to S3; made by Platform.createS3Client. */
interface PlatformS3Client {
    /** Uploads the request's file and returns the object's ETag. */
    fun upload(putRequest: S3PutUploadRequest): String
}
