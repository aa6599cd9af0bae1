/*
 * Lists remote directories and downloads single files from an SFTP server into the application's
 * cache, using a new JSch session for each request. Each public operation calls setupSession,
 * opens a channel through getChannel, does its work and disconnects the session in a finally
 * block. loadData writes into a ".part" temp file while holding that file's write lock. It skips
 * the transfer when the cached copy already matches the server, reconnects and resumes from the
 * current byte offset after socket timeouts, and then moves the temp file over the cache file
 * under the cache entry's own lock. Progress, expected size and the failure flag are reported
 * through the FtpBinaryUpdateHandler passed in.
 */
package com.evbetia.player.model.widget.ftp

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpATTRS
import com.jcraft.jsch.SftpException
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.util.time.TimeProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.util.Properties
import java.util.Vector
import org.apache.commons.lang3.StringUtils

class SftpService(context: IAppContext) : FtpServiceBase(context) {

    /**
     * Channel type passed to openChannel; getChannel casts the channel it returns to ChannelSftp.
     */
    private val sftp = "sftp"

    @Throws(JSchException::class)
    private fun getChannel(session: Session): ChannelSftp {
        val ch = session.openChannel(sftp)
        ch.connect()
        return ch as ChannelSftp
    }

    @Throws(IOException::class)
    private fun setupSession(connInfo: FtpConnectionInfo): Session {
        try {
            val jsch = JSch()
            val session = jsch.getSession(connInfo.user, connInfo.host)
            session.setPassword(connInfo.pswd)
            // Socket timeout in milliseconds for this session.
            session.timeout = 20000
            val conf = Properties()
            conf["StrictHostKeyChecking"] = "no"
            session.setConfig(conf)
            session.connect()
            return session

        } catch (e: JSchException) {
            throw IOException("Cannot connect to $connInfo", e)
        }
    }

    @Throws(SftpException::class)
    private fun listFiles(channelSftp: ChannelSftp, ftpConn: FtpConnectionInfo): MutableList<FtpEntry> {
        // A null or empty dir lists the server root, since StringUtils.isEmpty is true for both.
        val dir = if (StringUtils.isEmpty(ftpConn.dir)) "/" else ftpConn.dir

        // ls gives an untyped Vector; each element is logged and then cast to LsEntry, so any
        // other element type throws ClassCastException.
        val flist: Vector<*> = channelSftp.ls(dir)
        for (o in flist) {
            logDebug("file on server: $o")
        }
        val list = ArrayList<FtpEntry>(flist.size)
        for (o in flist) {
            list.add(FtpEntry(ftpConn, o as ChannelSftp.LsEntry))
        }
        return list
    }

    @Throws(JSchException::class, SftpException::class, IOException::class)
    override fun list(ftpConn: FtpConnectionInfo): MutableList<FtpEntry> {
        logger.debug(this, "ftp list request $ftpConn")
        var session: Session? = null
        try {
            session = setupSession(ftpConn)
            val channelSftp = getChannel(session)
            return listFiles(channelSftp, ftpConn)

        } finally {
            session?.disconnect()
        }
    }

    @Throws(JSchException::class, SftpException::class, IOException::class, InterruptedException::class)
    override fun loadData(
        ftpEntry: FtpEntry,
        ftpConnInfo: FtpConnectionInfo,
        ftpBinaryUpdateHandler: FtpBinaryUpdateHandler,
        cacheName: String
    ) {
        // A negative progress value is reset to 0 before any transfer starts.
        if (ftpBinaryUpdateHandler.loadProgress < 0) {
            ftpBinaryUpdateHandler.loadProgress = 0
        }

        val acontext = AppContext.getInstance()
        val cacheManager = acontext.getCacheManager()
        val tmpSuffix = ".part"
        // For cacheName "clip.mp4" the temp file is "clip.mp4.part" in the same cache.
        val tmpCacheFileName = cacheName + tmpSuffix
        var cacheTmpFile: File = acontext.getCacheManager().getCachedFile(tmpCacheFileName)
        val cacheFile: File = acontext.getCacheManager().getCachedFile(cacheName)

        // Held for the whole method and released only in the outer finally, so early returns and
        // failures also unlock it.
        cacheManager.lockWrite(tmpCacheFileName)

        var modifyTimestamp: Long = 0
        var inChannel: InputStream? = null
        var handle: OutputStream? = null
        var session: Session? = null
        var ftpfilePath = ""

        try {
            // This first check uses only the listing's metadata and needs no connection. For
            // example, a stored timestamp of 500, an entry timestamp of 480 and a size of 1000
            // equal to the cached length skip the download.
            if (cacheFile.exists()) {
                modifyTimestamp = cacheManager.getModifiedTimestamp(cacheName)
                if (ftpEntry.timestamp <= modifyTimestamp) {
                    val fileSize: Long = ftpEntry.size
                    if (fileSize == cacheFile.length()) {
                        if (isLogTrace) {
                            logTrace("ftp file ${ftpEntry.name} is not modified, skip loading")
                        }
                        dispatchExisting(cacheFile, ftpBinaryUpdateHandler)
                        ftpBinaryUpdateHandler.setDownloadFailed(false)
                        cacheTmpFile?.delete()
                        return
                    }
                }
            }


            logTrace("opening connection to $ftpConnInfo")
            // An empty dir yields "/name".
            ftpfilePath = ftpConnInfo.dir + "/" + ftpEntry.name
            session = setupSession(ftpConnInfo)

            val channelSftp = getChannel(session)
            // A null stat result is treated as a removed file; the existing cached copy is served
            // if there is one, otherwise the call fails.
            val sftpFile: SftpATTRS? = channelSftp.stat(ftpfilePath)
            if (sftpFile == null) {
                if (!cacheFile.exists()) {
                    throw IOException("file was removed: ${ftpEntry.name}")
                }
                dispatchExisting(cacheFile, ftpBinaryUpdateHandler)
                ftpBinaryUpdateHandler.setDownloadFailed(false)
                cacheTmpFile?.delete()
                return
            }

            // Cancellation is checked once before the transfer starts and again on every read.
            if (ftpBinaryUpdateHandler.isTerminated) {
                throw InterruptedException("download has been canceled")
            }
            // This second check compares fresh server attributes. modifyTimestamp stays 0 when no
            // cache file exists, but the cacheFile.exists() check still forces a download.
            val fileModified = sftpFile.mTime.toLong()
            val serverLen = sftpFile.size

            if (cacheFile.exists() && fileModified <= modifyTimestamp && serverLen == cacheFile.length()) {
                logTrace("ftp file ${ftpEntry.name} is not modified on list, skip loading")
                dispatchExisting(cacheFile, ftpBinaryUpdateHandler)
                ftpBinaryUpdateHandler.setDownloadFailed(false)
                cacheTmpFile?.delete()
                return
            }

            logTrace("updating file ${ftpEntry.name} from $ftpConnInfo")
            // Announces the expected byte count before reading starts.
            ftpBinaryUpdateHandler.setLoadSize(serverLen)

            logDebug("reading data from $ftpfilePath on $ftpConnInfo")

            // channelSftp[path] is Kotlin's operator form of get(path), which returns the remote
            // file's stream.
            inChannel = BufferedInputStream(channelSftp[ftpfilePath], 16384)
            if (!cacheTmpFile.parentFile.exists()) {
                cacheTmpFile.parentFile.mkdirs()
            }
            // Free space is checked on the temp file's directory before the output file is created
            // or truncated.
            if (serverLen > cacheTmpFile.parentFile.freeSpace) {
                throw IOException("not enough free space to download file $cacheName: it won't be downloaded")
            }

            handle = BufferedOutputStream(FileOutputStream(cacheTmpFile), 131072)
            var downloadSize: Long = 0
            var lastReportTime = TimeProvider.elapsedRealtime()
            val data = ByteArray(8192)
            var resumeTry = 0
            // Each pass reads until read returns 0 or less, then breaks; only a
            // SocketTimeoutException leads to another pass.
            while (resumeTry < 3) {
                try {
                    var length = 0
                    while (inChannel!!.read(data).also { length = it } > 0) {
                        if (ftpBinaryUpdateHandler.isTerminated) { // the handler was terminated, interrupt download
                            logDebug("handler is terminated, interrupting download")
                            // The output is closed and nulled before throwing, so the finally
                            // block doesn't close it again; the outer catch then deletes the
                            // partial temp file.
                            handle!!.close()
                            handle = null
                            throw InterruptedException("download has been canceled")
                        }
                        handle!!.write(data, 0, length)
                        downloadSize += length.toLong()
                        // Receiving more bytes than the server reported switches the load size to
                        // -1.
                        if (serverLen < downloadSize) {
                            ftpBinaryUpdateHandler.setLoadSize(-1)
                        }
                        ftpBinaryUpdateHandler.loadProgress = downloadSize
                        // Progress callbacks are throttled to one per 1000 ms of elapsed time; the
                        // final count is dispatched after the rename.
                        if (TimeProvider.elapsedRealtime() - lastReportTime > 1000) {
                            lastReportTime = TimeProvider.elapsedRealtime()
                            ftpBinaryUpdateHandler.dispatchProgress(downloadSize)
                        }
                    }
                    break

                } catch (e: SocketTimeoutException) {
                    logDebug("timeout while downloading file from the FTP server: ${e.javaClass.simpleName} ${e.message}")
                    // Gives up by rethrowing the timeout once resumeTry reaches RESUME_TRIES.
                    if (resumeTry >= RESUME_TRIES) {
                        throw e
                    }
                    inChannel!!.close()

                    logDebug("try to resume file download")

                    // Errors while dropping the old session are only logged, so reconnecting is
                    // still attempted.
                    if (session != null) {
                        try {
                            session.disconnect()
                        } catch (ex: Throwable) {
                            logDebug("failed to abort FTP connection: " + ex.message)
                        }
                    }
                    // The output stream stays open, so the reopened stream's bytes are appended.
                    // For example, after 40960 bytes were written, get starts reading at offset
                    // 40960.
                    session = setupSession(ftpConnInfo)
                    val channel = getChannel(session)
                    // continue after the bytes already written to the temp file
                    inChannel = channel.get(ftpfilePath, null, downloadSize)
                    if (inChannel == null) {
                        throw e
                    }
                    inChannel = BufferedInputStream(inChannel, 16384)
                    resumeTry++

                }
            }
            // Flushed and closed before the length checks, so File.length() counts all buffered
            // bytes.
            if (handle != null) {
                handle.flush()
                handle.close()
                handle = null
            }

            if (isLogDebug) {
                logDebug("done reading data from $ftpfilePath on $ftpConnInfo")
            }
            cacheTmpFile = File(cacheTmpFile.absolutePath)
            // A temp file shorter than the counted bytes means the writes were lost; anything
            // under 2 bytes is rejected as empty.
            if (cacheTmpFile.length() < downloadSize && downloadSize > 0) {
                throw IOException("error writing to disk")
            }
            if (cacheTmpFile.length() < 2) {
                throw IOException("empty content received")
            }
            try {
                // The entry's own lock covers the signature, the rename and the timestamp. The
                // timestamp is set to the server mtime so that later calls can pass the skip
                // checks.
                cacheManager.lockWrite(cacheName)
                cacheManager.createSignatureFile(cacheName, cacheTmpFile)
                renameFile(cacheTmpFile, cacheFile)
                cacheManager.setModifiedTimestamp(cacheName, fileModified)
            } finally {
                cacheManager.unlockWrite(cacheName)
            }
            logDebug("renamed tmp to cache file $cacheFile for $ftpfilePath  on $ftpConnInfo")

            // Final progress report with the full byte count, sent once the cache file is in
            // place.
            ftpBinaryUpdateHandler.dispatchProgress(downloadSize)
            ftpBinaryUpdateHandler.setDownloadFailed(false)

            cacheTmpFile?.delete()

        } catch (e: Throwable) {
            // Every failure, including cancellation, marks the download failed, deletes the
            // partial temp file and is rethrown.
            ftpBinaryUpdateHandler.setDownloadFailed(true)
            cacheTmpFile?.delete()
            throw e

        } finally {
            // Stream close errors are only logged, so the session disconnect and the temp-lock
            // release always run.
            if (inChannel != null) {
                try {
                    inChannel.close()
                } catch (e: Exception) {
                    logError("error closing in")
                }
            }
            if (handle != null) {
                try {
                    handle.close()
                } catch (e: Exception) {
                    logError("error closing out")
                }
            }
            session?.disconnect()
            cacheManager.unlockWrite(tmpCacheFileName)
        }
    }
}
