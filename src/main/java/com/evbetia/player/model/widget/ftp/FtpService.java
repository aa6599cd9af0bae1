/*
 * Lists the files in a remote FTP directory and downloads a single remote file into the content
 * cache. list connects, logs in, switches to passive mode, tries MLSD and falls back to LIST, and
 * returns only non-directory entries before disconnecting. loadData skips the download when the
 * cached copy's stored timestamp and size still match. It writes the transfer into a ".part" file
 * under a write lock and resumes after socket timeouts with a restart offset. It then publishes
 * the result under the cache name's own lock, reporting progress and failure through the update
 * handler. Each call obtains its own client from getClient.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.util.time.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.jetbrains.annotations.NotNull;

public class FtpService extends FtpServiceBase
{
	/**
	 * Ascending order by String.compareTo on the entry name, so the ordering is case-sensitive and
	 * lexicographic.
	 */
	public static final Comparator<FtpEntry> byNameComparator = new Comparator<FtpEntry>() {
		@Override
		public int compare(FtpEntry f1, FtpEntry f2) {
			return f1.name.compareTo(f2.name);
		}
	};

	/**
	 * Newest first: a timestamp of 2000 sorts before 1000, and equal timestamps give 0. Comparing
	 * rather than subtracting keeps the int result valid for any pair of long values.
	 */
	public static final Comparator<FtpEntry> byDateComparator = new Comparator<FtpEntry>() {
		@Override
		public int compare(FtpEntry f1, FtpEntry f2) {
			return (f1.timestamp > f2.timestamp ? -1
					: (f1.timestamp < f2.timestamp ? 1 : 0));
		}
	};


	private ILogger logger;


	public FtpService(@NotNull IAppContext ctx) {
		super(ctx);
		this.logger = ctx.getLogger();
	}



	// ------------------------------------------------------------------------
	private static void validateReply(FTPClient ftpClient, String cmd) throws IOException 
	{
		// Any reply code outside the positive-completion range becomes an IOException, with the
		// reply text flattened to one line. It must be called right after the command whose reply
		// it checks.
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
			throw new IOException("FTP " + cmd + " error: " + ftpClient.getReplyString().replace('\n', ' ').replace('\r', ' ').trim());
	}



	/**
	 * Timeouts and buffer size come from constants of the base class and are set before connect,
	 * so the connect timeout applies to the connect call.
	 */
	private void setupFtpClient(FTPClient ftpClient)
	{
		ftpClient.setDataTimeout(DATA_TIMEOUT);
		ftpClient.setConnectTimeout(CONNECT_TIMEOUT); 
		ftpClient.setBufferSize(BUFFER_SIZE);
	}


	/**
	 * Returns a new client on every call, so list and loadData never share a connection or its
	 * reply state.
	 */
	public FTPClient getClient() {
		return new FTPClient();
	}
	
	

	// ------------------------------------------------------------------------
	@Override
	@NotNull
	public List<FtpEntry> list(@NotNull FtpConnectionInfo ftpConn)
			throws SocketException, IOException 
	{
		FTPClient ftpClient = getClient();
		setupFtpClient(ftpClient);

		if (logger.isDebug(this))
			logger.debug(this, "ftp list request " + ftpConn);

		String ftpHostName = ftpConn.host;
		String ftpUserName = ftpConn.user;
		String ftpPassword = ftpConn.pswd;
		String listingDir = ftpConn.dir;

		ftpClient.connect(ftpHostName);
	
		if (logger.isDebug(this))
			logger.debug(this, ftpClient.getReplyString());

		// The greeting reply is checked by hand because no command has run yet that validateReply
		// could be named after.
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) 
			throw new IOException("FTP connect error: " + ftpClient.getReplyString().replace('\n', ' ').replace('\r', ' ').trim());
			
		logTrace("connected to " + ftpHostName);
		
		// Once connected, the finally block disconnects on every outcome, including a failed login
		// or a failed listing.
		try 
		{
			ftpClient.login(ftpUserName, ftpPassword);
			logTraceReply(ftpClient);
			validateReply(ftpClient, "login");
			
			if (isLogTrace())
				logTrace("logged in to " + ftpHostName + " as " + ftpUserName);
			
			if (isLogTrace())
				logTrace("entering passive mode");
			ftpClient.enterLocalPassiveMode();

			FTPFile[] files = null;

			if (isLogTrace())
				logTrace("listing files in '" + listingDir + "'");
			
			// Any exception from MLSD, including the IOException from validateReply on a negative
			// reply, falls back to LIST on the same directory. A failure of LIST itself propagates
			// to the caller.
			try {
				files = ftpClient.mlistDir(listingDir);
				validateReply(ftpClient, "mlist");
				logTraceReply(ftpClient);
			}
			catch (Exception ex) {
				logTraceReply(ftpClient);
				if (isLogTrace())
					logTrace("mlsd has failed, trying regular list (" + ex + ")");
				files = ftpClient.listFiles(listingDir);
				validateReply(ftpClient, "list");
				logTraceReply(ftpClient);
			}
			
			if (isLogTrace())
				logTrace("list contains " + files.length
							+ " entries");

			// collect files only, directories are skipped
			List<FtpEntry> result = new ArrayList<FtpEntry>();
			for (FTPFile file : files) {
				if (!file.isDirectory())
					result.add(new FtpEntry(ftpConn, file));
			}

			return result;
		} 
		finally {
			ftpClient.disconnect();
		}
	}	





	// ------------------------------------------------------------------------
	@Override
	public void loadData(FtpEntry ftpEnty, FtpConnectionInfo ftpConnInfo,
									FtpBinaryUpdateHandler updateHandler, String cacheName) 
										throws IOException, InterruptedException 
	{
		// A negative progress value is reset to 0, while positive progress from an earlier attempt
		// is kept.
		if (updateHandler.getLoadProgress() < 0)
			updateHandler.setLoadProgress(0L);
		boolean downloadComplete = false;
		FTPClient ftpClient = getClient();
		setupFtpClient(ftpClient);

		InputStream in = null;
		OutputStream out = null;

		IAppContext appContext = AppContext.getInstance();
		IContentCacheManager cacheManager = appContext.getCacheManager();

		// Data is written to "<cacheName>.part" so the real cache file is only replaced after a
		// complete, checked transfer. The .part name stays write-locked until the finally block.
		String tmpCacheName = cacheName + ".part";
		File cacheTmpFile = appContext.getCacheManager().getCachedFile(tmpCacheName);
		File cacheFile = appContext.getCacheManager().getCachedFile(cacheName);

		cacheManager.lockWrite(tmpCacheName);
		long lastModifiedTime = 0;

		try {
			// First check, using only the listing entry and without connecting. For example, an
			// entry timestamp of 1000, a stored timestamp of 1200, and sizes of 5000 on both sides
			// serve the cached file at once.
			if (cacheFile.exists()) {
				lastModifiedTime = cacheManager.getModifiedTimestamp(cacheName);
				if (ftpEnty.timestamp <= lastModifiedTime && ftpEnty.size == cacheFile.length()) {
					logTrace("ftp file " + ftpEnty.name + " is not modified, skip loading");
					dispatchExisting(cacheFile, updateHandler);
					downloadComplete = true;
					return;
				}
			}

			logTrace("opening connection to " + ftpConnInfo);
			ftpClient.connect(ftpConnInfo.host);
			ftpClient.login(ftpConnInfo.user, ftpConnInfo.pswd);
			validateReply(ftpClient, "login");
			
			ftpClient.enterLocalPassiveMode();

			FTPFile ftpFile = null;
			
			String dataPath = ftpConnInfo.dir + "/" + ftpEnty.name;
			
			// If MLST fails, LIST is used on the full path. It may return several entries, and
			// then only the first is used, with a warning.
			try
			{
				ftpFile = ftpClient.mlistFile(dataPath);
				validateReply(ftpClient, "mlist");
				logTraceReply(ftpClient);
			}	
			catch (Exception ex) {
				logTraceReply(ftpClient);
				if (isLogTrace())
					logTrace("mlst has failed, trying regular list (" + ex + ")");
				FTPFile[] ftpFiles = ftpClient.listFiles(dataPath);
				validateReply(ftpClient, "list");
				if (ftpFiles != null && ftpFiles.length > 0) {
					if (ftpFiles.length > 1)
						logWarning("FTP server returned more than one file for file list request " + ftpConnInfo);
					ftpFile = ftpFiles[0];
				}
				logTraceReply(ftpClient);
			}
			
			// A null file means neither command found it. An existing cached copy is still served
			// and counts as success; with no cache, the call fails.
			if (ftpFile == null) {
				if (cacheFile.exists())
					dispatchExisting(cacheFile, updateHandler);
				else
					throw new IOException("file was removed: " + ftpEnty.name);
				downloadComplete = true;
				return;
			}
			
			if (updateHandler.isTerminated())
				throw new InterruptedException("download has been canceled");
			
			long timeStamp = ftpFile.getTimestamp().getTimeInMillis();
			long fileSize = ftpFile.getSize();

			// Second check against fresh server metadata. lastModifiedTime remains 0 when no cache
			// file existed, and the exists() test guards that case.
			if (cacheFile.exists() 
				&& timeStamp <= lastModifiedTime
				&& fileSize == cacheFile.length()) 
			{
				logTrace("ftp file " + ftpEnty.name + " is not modified on list, skip loading");
				dispatchExisting(cacheFile, updateHandler);
				downloadComplete = true;
				return;
			}
				
			logTrace("updating file " + ftpEnty.name + " from " + ftpConnInfo);
			updateHandler.setLoadSize(fileSize);
			
			logDebug("reading data from " + dataPath + " on " + ftpConnInfo);
			// force binary transfer / no ASCII translations
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			
			in = new BufferedInputStream(ftpClient.retrieveFileStream(dataPath), 16384);
			
			if (!cacheTmpFile.getParentFile().exists())
				cacheTmpFile.getParentFile().mkdirs();
			
			// The server-reported size is compared with free space before anything is written, so
			// an oversized file fails without filling the disk.
			if (fileSize > cacheTmpFile.getParentFile().getFreeSpace())
				throw new IOException("not enough free space to download file " + cacheName + ": it won't be downloaded");
				
			long progress = 0;
			out = new BufferedOutputStream(new FileOutputStream(cacheTmpFile), 131072);
			byte buffer[] = new byte[8192];
			int bytesRead;
			long lastProgressTime = TimeProvider.elapsedRealtime();

			// resume file download in case of connection losses
			try {
				// The loop allows RESUME_TRIES + 1 read passes and leaves with break when the
				// stream ends normally. Only SocketTimeoutException triggers a resume; other
				// errors escape to the outer catch.
				for (int attempt = 0; attempt <= RESUME_TRIES; attempt++)
					try 
					{
						while ((bytesRead = in.read(buffer)) > 0) {
							
							// Cancellation is checked once per buffer. out is closed and set to
							// null so the handlers below do not close it a second time.
							if (updateHandler.isTerminated()) {
								logDebug("handler is terminated, interrupting download");
								out.close();
								out = null;
								throw new InterruptedException("download has been canceled");
							}
	
							out.write(buffer, 0, bytesRead);
							progress += bytesRead;
	
							// If more bytes arrive than announced, the load size becomes -1. For
							// example, an announced 1000 with progress at 1200 makes the total
							// unknown.
							if (fileSize < progress)
								updateHandler.setLoadSize(-1L);
							updateHandler.setLoadProgress(progress);
							
							// setLoadProgress runs for every chunk, but dispatchProgress runs at
							// most about once per 1000 ms of elapsed realtime.
							if (TimeProvider.elapsedRealtime() - lastProgressTime > 1000) {
								lastProgressTime = TimeProvider.elapsedRealtime();
								updateHandler.dispatchProgress(progress);
							}
						}
						break;
					}
					catch (SocketTimeoutException ex) 
					{	
						String msg = "timeout while downloading file from the FTP server: " 
											+ ex.getClass().getSimpleName() + " " + ex.getMessage();
						logDebug(msg);
											
						// On the last permitted attempt the timeout is rethrown instead of
						// reconnecting.
						if (attempt >= RESUME_TRIES)
							throw ex;
	
						in.close();
						logDebug("try to resume file download");
						
						/*
						 * After abort the transfer connection is no longer usable,
						 * so reconnect and continue from the current offset.
						 */
						
						try {
							// A failed abort is only logged, because a fresh connect and login
							// follow in either case.
							ftpClient.abort();
						}
						catch (Throwable err) {
							logDebug("failed to abort FTP connection: " + err.getMessage());
						}
						
						ftpClient.connect(ftpConnInfo.host);
						ftpClient.login(ftpConnInfo.user, ftpConnInfo.pswd);
						validateReply(ftpClient, "login");
						ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
						ftpClient.enterLocalPassiveMode();
						
						// The restart offset equals the bytes already written, and the new stream
						// appends to the same output. For example, a timeout after 40000 bytes
						// asks the server to resume at byte 40000.
						ftpClient.setRestartOffset(progress);
						in = ftpClient.retrieveFileStream(dataPath);
						
						// A null stream means the server refused the restarted retrieve, so the
						// original timeout is rethrown.
						if (in == null) {
							logDebug("The FTP server doesn't support REST command, not resuming download: " 
											+ ftpClient.getReplyString());
							throw ex;
						}
						
						in = new BufferedInputStream(in, 16384);
					}

				out.flush();
			}
			catch (Throwable err) {
				// close the partial output before propagating the error
				if (out != null)
					out.close();
				out = null;
				throw err;
			}

			out.close();
			out = null;
								
			logDebug("done reading data from " + dataPath + " on " + ftpConnInfo);

			// fresh File instance for the size checks below
			cacheTmpFile = new File(cacheTmpFile.getAbsolutePath());

			// A file shorter than the counted bytes means data was lost on disk. A file under 2
			// bytes is rejected as empty, even if the server sent it.
			if (cacheTmpFile.length() < progress && progress > 0)
				throw new IOException("error writing to disk");

			if (cacheTmpFile.length() < 2)
				throw new IOException("empty content received");

			// The signature, the rename and the stored server timestamp are done under the final
			// name's write lock, released in finally. That timestamp is the value later calls
			// compare against.
			try {
				cacheManager.lockWrite(cacheName);
				cacheManager.createSignatureFile(cacheName, cacheTmpFile);
				renameFile(cacheTmpFile, cacheFile);
				cacheManager.setModifiedTimestamp(cacheName, timeStamp);
			} 
			finally {
				cacheManager.unlockWrite(cacheName);
			}
			

			
			logDebug("renamed tmp to cache file " + cacheFile + " for " + dataPath + " on " + ftpConnInfo);
			updateHandler.dispatchProgress(progress);
			downloadComplete = true;
		}
		finally {

			// Every exit path that neither serves cached content nor reaches the end of the try reports failure.
			updateHandler.setDownloadFailed(!downloadComplete);

			// The .part file is deleted on every exit, including cancellation and failed
			// transfers.
			if (cacheTmpFile != null)
				cacheTmpFile.delete();

			if (in != null) {
				try {
					in.close();
				} 
				catch (Exception ex) {
					logError("error closing in");
				}
			}

			if (out != null) {
				try {
					out.close();
				} 
				catch (Exception ex) {
					logError("error closing out");
				}
			}

			// The connection check matters because the early returns for an up-to-date cache
			// happen before any connect.
			if (ftpClient != null && ftpClient.isConnected()) {
				ftpClient.disconnect();
			}

			// Releases the lock on the .part name that was taken before the try block.
			cacheManager.unlockWrite(tmpCacheName);
		} 
	}

	
	/**
	 * The last server reply is logged only when trace logging is enabled.
	 */
	private void logTraceReply(FTPClient ftpClient) {
		if (isLogTrace())
			logTrace(ftpClient.getReplyString());
	}
}
