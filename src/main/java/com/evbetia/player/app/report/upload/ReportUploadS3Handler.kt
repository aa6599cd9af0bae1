/*
 * Uploads report files to an S3 bucket through a platform S3 client. Each file is compressed
 * first, and both the source and the compressed copy are deleted afterwards. The constructor
 * chooses the bucket and key prefix from the server URL and builds the client once. upload then
 * works through an iterator and maps each compressed file name to a remote key with getRemotePath.
 * File names can carry a folder path encoded with encodedSlash: encodePathPrefix produces that
 * form, and getRemotePath turns it back into slashes.
 */
package com.evbetia.player.app.report.upload

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.platform.Platform
import com.evbetia.player.util.FileUtil
import com.evbetia.player.util.Strings
import java.io.File
import kotlin.jvm.JvmStatic

class ReportUploadS3Handler(private val appContext: IAppContext, private val logName: String, private val tmpPath: File){

    val logger: ObjectLogger = ObjectLogger(appContext.logger, this)

    private val s3Client: PlatformS3Client

    /**
     * Defaults to the production bucket with prefix "impression/input". When the server URL
     * contains the test host, the dev bucket is used and the prefix becomes
     * "test/impression/input".
     */
    init {
        var bucket = "example-report-prod"
        var bucketPath = "impression/input"
        val restBaseUrl = appContext.getServerUrl("")
        if (restBaseUrl.contains("test.report-server.example")) {
            bucket = "example-report-dev"
            bucketPath = "test/$bucketPath"
        }
        val aKey by lazy { "SjRHVVpFTUxKSE1CRzI2VEFJS0E=" }
        val aSKey by lazy { "TlFwOU5QVmdqUkRDS0ZWUnIyUU93d3Jtc0dHdlJQNjdKc3EyeWFNcw==" }
        // keys are stored base64-encoded and reversed
        s3Client = Platform.createS3Client(
            PlatformS3ClientConf(
                "us-east-1",
                bucket,
                bucketPath,
                String(Strings.base64Decode(aKey), Charsets.UTF_8).reversed(),
                String(Strings.base64Decode(aSKey), Charsets.UTF_8).reversed(),
                tmpPath,
                logName,
                appContext
            )
        )
    }

    /**
     * Files are handled one at a time. If compression or the upload throws, the exception leaves
     * the loop, so later files in the iterator are not processed. The source file is deleted only
     * after a successful upload. The compressed copy is removed in finally whether or not the
     * upload worked. A failed delete is reported to appContext but does not stop the loop.
     */
    fun upload(fileIt: Iterator<File>) {
        while (fileIt.hasNext()) {
            val reportFile = fileIt.next()
            val uploadFile: File = FileUtil.compressFile(reportFile, false, tmpPath, false)
            val remoteKey = getRemotePath(uploadFile)
            logger.trace("uploading impression file ${uploadFile.name}")

            try {
                val request = S3PutUploadRequest(remoteKey, uploadFile)
                s3Client.upload(request)
                if (reportFile.exists() && !FileUtil.safeDelete(reportFile)) {
                    val err = Exception("error deleting report file $reportFile")
                    appContext.reportUnexpectedError(
                        null,
                        "Upload error", err
                    )
                }
            } finally {
                if (uploadFile.exists() && !FileUtil.safeDelete(uploadFile)) {
                    val err = Exception("error deleting report gz file $uploadFile")
                    appContext.reportUnexpectedError(
                        null,
                        "Upload error", err
                    )
                }
            }
        }
    }

    /**
     * Splits the name at the last encodedSlash. For example, "a-_-b-_-report.gz" gives the prefix
     * "a-_-b", which becomes "a/b", so the key is "a/b/report.gz". A name with no marker, or with
     * the marker at index 0, is returned unchanged.
     */
    private fun getRemotePath(logFile: File): String {
        val fName = logFile.name
        val nameStart = fName.lastIndexOf(encodedSlash)
        val retName: String
        if (nameStart > 0) {
            val pathPrefix = fName.substring(0, nameStart)
            val pathPart = pathPrefix.replace(encodedSlash,"/")

            val namePart = fName.substring(nameStart + encodedSlash.length)
            retName = "$pathPart/$namePart"
        } else {
            retName = fName
        }
        return retName
    }

    companion object {

        @JvmStatic
        val encodedSlash: String = "-_-"

        /**
         * Joins the key parts with [encodedSlash], replacing [encodedSlash] inside each part by "---".
         * Adds [encodedSlash] at the end too.
         */
        @JvmStatic
        fun encodePathPrefix(vararg key: String): String {
            // Example: encodePathPrefix("a", "b-_-c") gives "a-_-b---c-_-". A marker inside a part
            // is rewritten, so a part cannot add an extra path level.
            return key.joinToString(encodedSlash, transform = { it.replace(encodedSlash, "---") }) + encodedSlash
        }
    }
}
