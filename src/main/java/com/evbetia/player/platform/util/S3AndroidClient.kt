/*
 * Uploads a local file to an S3 bucket using the access key, region, bucket name and bucket path
 * from the configuration, and returns the stored object's ETag. Each upload builds its own client
 * and shuts it down afterwards, so no client state is kept between calls.
 */
package com.evbetia.player.platform.util

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.logging.LogFactory
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.PutObjectRequest
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.app.report.upload.PlatformS3Client
import com.evbetia.player.app.report.upload.PlatformS3ClientConf
import com.evbetia.player.app.report.upload.S3PutUploadRequest
import java.io.File

internal class S3AndroidClient(
    private val conf: PlatformS3ClientConf,
) : PlatformS3Client {

    private val logger = ObjectLogger(conf.appContext.logger, this, conf.logName)

    init {
        // Sets the AWS SDK's log level to WARN each time an instance is created.
        LogFactory.setLevel(LogFactory.Level.WARN)
    }

    override fun upload(putRequest: S3PutUploadRequest): String {
        val awsCreds = BasicAWSCredentials(conf.accessKey, conf.accessSKey)
        val s3Client = AmazonS3Client(awsCreds, Region.getRegion(conf.regionName))
        try {
            return putS3Object(
                s3 = s3Client,
                bucketName = conf.bucketName,
                objectKey = putRequest.objectKey,
                file = putRequest.file,
            )
        } finally {
            // Runs in finally so the client is released even when putObject throws; the exception
            // still reaches the caller.
            s3Client.shutdown()
        }
    }

    private fun putS3Object(
        s3: AmazonS3,
        bucketName: String,
        objectKey: String,
        file: File,
    ): String {
        // Prefixes the request key with the configured path, e.g. bucketPath "reports" and
        // objectKey "a.zip" give "reports/a.zip".
        val key = "${conf.bucketPath}/$objectKey"
        logger.trace("upload auth=${conf.accessKey.substring(6)}xx bucket=${bucketName.replace("novi", "xx")} key=${key}")
        val putOb = PutObjectRequest(bucketName, key, file)
        val response = s3.putObject(putOb)
        return response.eTag
    }
}
