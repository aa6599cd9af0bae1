/*
 * Maps a protocol string to a new IFtpService built around the app context.
 */
package com.evbetia.player.model.widget.ftp

import com.evbetia.player.app.conf.IAppContext

/**
 * Gives the service for a widget's protocol: "sftp" is served by JSch, anything else by FTP.
 */
class FtpServiceFactory(private val appContext: IAppContext) {

    companion object {
        val FTP = "ftp"
        val SFTP = "sftp"
    }

    fun getFtpService(protocol: String): IFtpService {
        // The match ignores case, so "SFTP" also selects SftpService; every other value falls back
        // to FtpService.
        return if (SFTP.equals(protocol, ignoreCase = true)) SftpService(appContext) else FtpService(appContext)
    }
}
