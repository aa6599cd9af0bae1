/*
 * Photo widget whose picture is downloaded from a URL passed in as render data, through a
 * WebImage, with the base photo model as the fallback when it has a media key. initUpdateHandler
 * and setRenderData may arrive in either order; both meet under initSync, and the image is
 * attached and started only once both have run. Lifecycle calls such as run, activate, terminate,
 * retry and markAccessed go to the base model first, then to the image. Media and load state come
 * from the image while it has no error, otherwise from the base model or, with no default, from
 * whether a URL was given.
 */
package com.evbetia.player.model.widget.base.render;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;
import com.evbetia.player.model.widget.base.WebImage;

import java.io.File;
import java.util.List;

public class PhotoRenderWidgetModel extends PhotoWidgetModel implements IRenderTargetModel, IMediaFile {

	volatile WebImage image;
	volatile CharSequence url;
	volatile boolean isRenderDataSet = false;
	volatile boolean isRenderDataInitialized = false;
	volatile boolean isDefaultInitialized = false;

	volatile boolean hasDefaultImage = false;

	Object initSync = new Object();

	@Override
	public void initUpdateHandler() {
		// Without a media key there is no default photo, so the base handler is replaced by a
		// NotifyUpdateHandler bound to this model.
		hasDefaultImage = (getMediaKey() != null);
		if(!hasDefaultImage) {
			super.setUpdateHandler(new NotifyUpdateHandler<>(this));
		} else {
			super.initUpdateHandler();
		}
		// Shares the lock with setRenderData so that whichever of the two calls comes second
		// starts the image, and it is started only once.
		synchronized (initSync) {
			isDefaultInitialized = true;
			if(isRenderDataSet) {
				if(url != null) {
					initRenderImage();
				} else {
					isRenderDataInitialized = true;
					// With no URL there is nothing to load, so update LOAD_COMPLETE is sent now if the base
					// model has already finished loading.
					if(super.isLoadComplete())
						dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
				}
			}
		}
	}

	@Override
	public void setRenderData(Object data, String cacheName, String cachePrefix, String cacheQualifier) {
		// Set outside the lock, so initUpdateHandler can see the flag while url or image are still
		// being set here.
		this.isRenderDataSet = true;
		this.url = (CharSequence) data;
		if(url != null) {
			// The old image stops reporting to this model and stops its updates before the new one
			// replaces it.
			if(image != null) {
				image.removeModelListener(imageListener);
				image.deactivateUpdate();
				image.terminate();
			}
			// The render id is prefixed to the cache qualifier; for example id 7 and qualifier "a"
			// give "7.a".
			image = new WebImage(cacheName, url, cachePrefix, getRenderId() + "." + cacheQualifier);
			image.setParent(this);
			synchronized (initSync) {
				// Cleared so initRenderImage attaches the new image; if the default init has not
				// run yet, initUpdateHandler starts it later.
				isRenderDataInitialized = false;
				if(isDefaultInitialized)
					initRenderImage();
			}
		} else {
			synchronized (initSync) {
				// A null URL means there is nothing to download, so the model counts as
				// initialized at once.
				isRenderDataInitialized = true;
				if(isDefaultInitialized && super.isLoadComplete())
					dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
			}
		}
	}

	private void initRenderImage() {
		// Only the first call attaches and starts the image. The flag is cleared only when new
		// render data replaces the image, so other later calls do nothing.
		if(isRenderDataInitialized == false) {
			isRenderDataInitialized = true;
			if(image != null) {
				image.addModelListener(imageListener);
				image.init(getOrder());
				image.runUpdate();
			}
		}
	}

	public boolean isRenderDataInitialized() {
		return isRenderDataInitialized;
	}

	@Override
	public File getMedia() {
		// Until render data is initialized no media is returned, not even the default photo.
		if(isRenderDataInitialized()) {
			if(image != null && !image.hasError()) {
				return image.getMedia();
			} else {
				return super.getMedia();
			}
		} else {
			return null;
		}
	}

	IAsyncModelListener<WebImage> imageListener = new IAsyncModelListener<WebImage>() {

		@Override
		public boolean onBeforeUpdate(ModelUpdateInfo<? extends WebImage> data) {
			// forward the image update to this model's handler
			PhotoRenderWidgetModel.this.getUpdateHandler().dispatchUpdate(data.getUpdateType());
			return false;
		}

		@Override
		public void onUpdate(ModelUpdateInfo<? extends WebImage> data) {

		}
	};

	@Override
	public void runUpdate() {
		super.runUpdate();
		if(image != null) {
			image.runUpdate();
		}
	}

	@Override
	public void activateUpdate() {
		// The guard makes repeated activation a no-op, so the image is not activated twice.
		if(!isUpdateActive()) {
			super.activateUpdate();
			if(image != null) {
				image.activateUpdate();
			}
		}
	}

	@Override
	public void activateUpdateIfExpired() {
		if(!isUpdateActive()) {
			super.activateUpdate();
			if(image != null) {
				image.activateUpdateIfExpired();
			}
		}
	}

	@Override
	public void deactivateUpdate() {
		if(isUpdateActive()) {
			super.deactivateUpdate();
			if(image != null) {
				image.deactivateUpdate();
			}
		}
	}

	@Override
	public void terminate() {
		super.terminate();
		if(image != null) {
			image.terminate();
		}
	}

	@Override
	public synchronized void resetFailedDownloads() {
		super.resetFailedDownloads();
		if(image != null) {
			image.resetFailedDownloads();
		}
	}

	@Override
	public synchronized boolean retryFailedDownloads() {
		boolean hasRetry = super.retryFailedDownloads();
		if(image != null) {
			// The image is retried first, so its retry always runs, even when the base model
			// already reported a retry.
			hasRetry = image.retryFailedDownloads() || hasRetry;
		}

		return hasRetry;
	}

	@Override
	public boolean isCompletelyLoaded() {
		// For example, an image that failed with a media key defers to the base model; without a
		// media key the model counts as loaded only when no URL was set.
		if(isRenderDataInitialized()) {
			if(image != null && !image.hasError()) {
				boolean isReady = image.isCompletelyLoaded();
				// The mismatch is only logged; the image's own ready state is still returned.
				if(isReady && image.getMedia() == null) {
					logError("image is ready but no media '" + image.getUrl() + "', media '" + image.getMedia() + "'");
				}
				return isReady;
			} else if(hasDefaultImage) {
				return super.isCompletelyLoaded();
			} else {
				// A URL whose image failed stays incomplete when there is no default photo.
				return (url == null);
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean isLoadingElementsFinished() {
		if(isRenderDataInitialized()) {
			if(image != null && !image.hasError()) {
				return image.isLoadingElementsFinished();
			} else if(hasDefaultImage) {
				return super.isLoadingElementsFinished();
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		// This model is always listed, even before render data is initialized; its children are
		// added only after initialization.
		loadingList.add(new ModelLoadInfo(this));
		if(isRenderDataInitialized()) {
			if(image != null && !image.hasError()) {
				image.getLoadingElements(loadingList);
			} else {
				super.getLoadingElements(loadingList);
			}
		}
	}

	@Override
	public void markAccessed() {
		super.markAccessed();
		if(image != null) {
			image.markAccessed();
		}
	}

	public boolean hasDefaultImage() {
		return hasDefaultImage;
	}

	public CharSequence getUrl() {
		return url;
	}

	public String getImageCacheName() {
		return image != null ? image.getCacheName() : null;
	}

	public WebImage getRenderImage() {
		return image != null ? image : null;
	}

}
