/*
 * Downloads an FTP or SFTP entry into the cache for an FtpMedia by handing this handler to the
 * media's IFtpService. The service reports progress and size back through the public callbacks
 * here.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.model.update.HttpBinaryUpdateHandler;

public class FtpBinaryUpdateHandler extends HttpBinaryUpdateHandler<FtpMedia> {
	public FtpBinaryUpdateHandler(FtpMedia model, String cacheName, boolean forceCacheReload) {
		// The entry's id is the handler's key, so a file whose size or timestamp changes gets a
		// new key.
		super(model, model.ftpEntry.id, cacheName, forceCacheReload, null);
	}

	@Override
	public void loadData() throws Exception {
		try {
			FtpMedia model = getModel();
			model.ftpService.loadData(model.ftpEntry, model.ftpConnInfo, this, model.cacheName);
		} catch (Exception e) {
			// onLoadError returning true absorbs the failure; false rethrows the original
			// exception.
			if (!onLoadError(e))
				throw e;
		}
	}

	@Override
	public void setLoadProgress(long bytesRead) {
		super.setLoadProgress(bytesRead);
	}

	@Override
	public void setLoadSize(long maxSize) {
		super.setLoadSize(maxSize);
	}

	@Override
	public void dispatchProgress(long progress) {
		super.dispatchProgress(progress);
	}

	@Override
	public synchronized void setDownloadFailed(boolean downloadFailed) {
		super.setDownloadFailed(downloadFailed);
	}
}
