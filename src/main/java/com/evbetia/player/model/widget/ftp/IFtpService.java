package com.evbetia.player.model.widget.ftp;

import java.util.List;

/**
 * Lists and downloads the files of an FTP or SFTP folder.
 */
public interface IFtpService {

	/**
	 * @return the folder listing as JSON: {files:[{name,timestamp,size,cacheName,id,ftpUrl}]}
	 */
	String listAsJson(FtpConnectionInfo ftpConnInfo) throws Exception;

	/**
	 * Parses a listing written by {@link #listAsJson}.
	 */
	List<FtpEntry> fromJson(String ftpJson);

	/**
	 * Downloads one file into the cache under cacheName, reporting progress to the handler.
	 */
	void loadData(FtpEntry ftpEntry, FtpConnectionInfo ftpConnInfo, FtpBinaryUpdateHandler updateHandler,
			String cacheName) throws Exception;
}
