/*
 * Holds the shared logic for FTP and SFTP services, whose subclasses supply the directory listing
 * through list. listAsJson sorts that listing by name and writes it as text under a files array,
 * which fromJson turns back into FtpEntry objects. dispatchExisting and renameFile support cached
 * downloads: one reports a cached file as fully loaded, the other moves a finished temporary file
 * into the cache.
 */
package com.evbetia.player.model.widget.ftp

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.model.base.Loggable
import java.io.File
import java.io.IOException
import java.net.SocketException
import java.util.Collections
import org.apache.commons.lang3.StringUtils

abstract class FtpServiceBase constructor(
		val context: IAppContext
) : Loggable(), IFtpService {

	companion object {
		const val BUFFER_SIZE = 64 * 1024
		const val RESUME_TRIES = 2
		const val CONNECT_TIMEOUT = 20 * 1000
		const val DATA_TIMEOUT = 20 * 1000
	}


	var logger: ILogger = context.getLogger()


	// access

	@Throws(SocketException::class, IOException::class, JSchException::class, SftpException::class)
	abstract fun list(ftpConn: FtpConnectionInfo): MutableList<FtpEntry>


	// ftp json management

	@Throws(SocketException::class, IOException::class, JSchException::class, SftpException::class)
	override fun listAsJson(ftpConnInfo: FtpConnectionInfo): String? {
		val entries = this.list(ftpConnInfo)
		Collections.sort(entries, FtpService.byNameComparator)
		// The files key is written without quotes, so the output is not strict JSON.
		val ftpJson = StringBuilder("{files:[\n")
		for (entry in entries) {
			ftpJson.append(entry.toJson()).append(",\n")
		}
		// delete last comma together with its line break
		if (ftpJson.length >= 2 && ftpJson[ftpJson.length - 2] == ',')
			ftpJson.setLength(ftpJson.length - 2)
		ftpJson.append("\n]}")
		return ftpJson.toString()
	}

	override fun fromJson(ftpJson: String): List<FtpEntry> {
		var result: MutableList<FtpEntry> = ArrayList()
		// Empty or null input gives an empty list without parsing.
		if (!StringUtils.isEmpty(ftpJson)) {
			val entries: JsonArray = JsonParser().parse(ftpJson).asJsonObject.get("files").asJsonArray
			for (i in 0..(entries.size() - 1)) {
				// Array items that are not objects are skipped.
				if (entries[i].isJsonObject) {
					result.add(FtpEntry(entries[i].asJsonObject))
				}
			}
		}
		return result
	}


	// helpers

	fun dispatchExisting(cacheFile: File, updateHandler: FtpBinaryUpdateHandler) {
		// Progress is set equal to the file size, so listeners see an existing cache file as
		// already complete.
		val loadSize = cacheFile.length()
		updateHandler.setLoadSize(loadSize)
		updateHandler.setLoadProgress(loadSize)
		updateHandler.dispatchProgress(loadSize)
	}

	@Throws(IOException::class)
	fun renameFile(cacheTmpFile: File, cacheFile: File) {
		// The old cache file is deleted first because File.renameTo can fail when the target
		// exists. Either failure is raised as an IOException.
		if (cacheFile.exists() && !cacheFile.delete())
			throw IOException("can not delete old cache file $cacheFile")
		if (!cacheTmpFile.renameTo(cacheFile))
			throw IOException("can not rename new data file to cache file $cacheFile")
	}

}
