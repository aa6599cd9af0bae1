/*
 * Describes one remote file: its name, extension, size and modification timestamp, plus three
 * derived strings. These are ftpUrl (connection id plus name), cacheName (a local file name that
 * embeds size and timestamp) and id (the url with a query part). Entries come from FTP listings,
 * SFTP listings or saved JSON, and toJson writes the same keys that the JSON constructor reads.
 * Equality and hashing use the id only.
 */
package com.evbetia.player.model.widget.ftp;

import com.google.gson.JsonObject;
import com.jcraft.jsch.ChannelSftp;
import com.evbetia.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.jetbrains.annotations.NotNull;

public class FtpEntry {
    public final String name;
    public final String ext;
    public final long   timestamp;
    public final long   size;
    public final String ftpUrl;
    public final String cacheName;
    public final String id;

    /**
     * Reads the stored derived values back unchanged instead of rebuilding them; a missing key
     * makes Gson's get return null and construction fail.
     */
    public FtpEntry(JsonObject fileObj) {
        this(
                fileObj.get("ftpUrl").getAsString(),
                fileObj.get("id").getAsString(),
                fileObj.get("cacheName").getAsString(),
                fileObj.get("name").getAsString(),
                fileObj.get("timestamp").getAsLong(),
                fileObj.get("size").getAsLong());
    }

    public FtpEntry(String ftpUrl, String id, String cacheName, String name, long timestamp, long size) {
        this.name = name;
        this.ext = FilenameUtils.getExtension(this.name);
        this.timestamp = timestamp;
        this.size = size;
        this.ftpUrl = ftpUrl;
        this.id = id;
        this.cacheName = cacheName;
    }

    public FtpEntry(FtpConnectionInfo ftpConnInfo, FTPFile ftpFile) {
        // The FTP listing's Calendar timestamp is converted to epoch milliseconds.
        this(ftpConnInfo, ftpFile.getName(), ftpFile.getTimestamp().getTimeInMillis(), ftpFile.getSize());
    }

    public FtpEntry(@NotNull FtpConnectionInfo ftpConn, @NotNull ChannelSftp.LsEntry ftpFile) {
        // The SFTP attribute mtime is used as returned by JSch.
        this(ftpConn, ftpFile.getFilename(), ftpFile.getAttrs().getMTime(), ftpFile.getAttrs().getSize());
    }

    /**
     * Order matters here: ext must be set before the cache name helpers run, and ftpUrl and
     * cacheName must be set before getId.
     */
    public FtpEntry(FtpConnectionInfo ftpConn, String name, long timestamp, long size) {
        this.name = name;
        this.ext = FilenameUtils.getExtension(this.name);
        this.timestamp = timestamp;
        this.size = size;
        this.ftpUrl = getFtpUrl(ftpConn);
        String cacheFileName = getCacheFileName();
        String cacheFileExt = getCacheFileExt();
        this.cacheName = getCacheName(cacheFileName, cacheFileExt);
        this.id = getId();
    }

    private String getCacheName(String cacheFileName, String cacheFileExt) {
        // For example, "clip.mp4" with size 100 and timestamp 5 gives "clip_100_5.mp4", so a
        // changed remote file maps to a new cache file.
        return cacheFileName + '_' + size + '_' + timestamp + cacheFileExt;
    }

    private String getCacheFileExt() {
        return !ext.isEmpty() ? '.' + ext : "";
    }

    private String getCacheFileName() {
        // Removes the extension and its dot; a name without an extension is kept whole.
        return !ext.isEmpty() ? name.substring(0, name.length() - ext.length() - 1) : name;
    }

    private String getFtpUrl(FtpConnectionInfo ftpConnInfo) {
        return ftpConnInfo.toString() + "/" + name;
    }

    private String getId() {
        // For example, "conn/clip.mp4?s=100&t=5&fname=clip_100_5.mp4".
        return ftpUrl + "?s=" + size + "&t=" + timestamp + '&' + "fname=" + cacheName;
    }

    public String toJson() {
        return "{\n" +
                "\"name\":\"" + name + "\",\n" +
                "\"timestamp\":" + timestamp + ",\n" +
                "\"size\":" + size + ",\n" +
                "\"cacheName\":\"" + cacheName + "\",\n" +
                "\"id\":\"" + id + "\",\n" +
                "\"ftpUrl\":\"" + ftpUrl + "\"\n}";
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries are equal when their ids match, which means same connection, name, size and
        // timestamp; hashCode uses the same id.
        return  obj == this || obj != null && getClass().equals(obj.getClass()) && StringUtil.equal(this.id, ((FtpEntry)obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
