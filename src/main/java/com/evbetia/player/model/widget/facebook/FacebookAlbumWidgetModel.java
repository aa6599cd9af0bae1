package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

/**
 * 
 * Widget for dynamically loading Facebook album photos.
 * 
 * This widget has an array of albums.
 * Each with an id.
 * 
 * There is access to the album photos 
 * through a media collection holding media
 * for each of the album's photos.
 * 
 * We do this by first obtaining the album photo urls
 * from a call to the Facebook graph api.
 * 
 * The url that retrieves the album photo urls
 * is obtained from the FacebookGraph class -
 * see getAlbumPhotoUrlsQueryUrl
 * 
 * Then the result of this graph call is parsed to
 * obtain the photo urls that are then passed to the
 * WebMediaCollection.
 * 
 * */

public class FacebookAlbumWidgetModel extends WidgetModel<FacebookAlbumWidgetModel>  {


	@Expose
	protected FacebookTokenData tokenData;
	
	@Expose
	protected FacebookAlbumData albumData;
	
	WebMediaCollection media;

	long lastUpdateTime = 0;
	static final int UPDATE_INTERVAL = 60 * 2 * 1000; // 2 minute update interval
	String cacheName;
	/**
	 * Once true it stays true; only retryFailedDownloads sets it back to false.
	 */
	private volatile boolean isLoadingChildrenFinished = false; //cached
	
	@Override
	public void init(int order) {
		super.init(order);
		// super.init runs first. The guard makes the setup run once, and never when there are no
		// album ids, which leaves media null.
		if (!albumData.albumIds.isEmpty() && getUpdateHandler()  == null) {
			// generate the cache name using the digest
			// of all ids concatenated.
			cacheName = "fb/albumUrls." + generateCacheName();
			// The cache name prefix for all photos in this album
			media = new WebMediaCollection("Facebook Photo", "fb/photo.", getOrder(), getMediaItemDuraiton() * 1000) {
				@Override
				public WebMedia<?> createMediaItem(CharSequence url) {
					WebMedia<?> mediaItem = (WebMedia<?>) super.createMediaItem(url);
					mediaItem.keepAspectRatio = FacebookAlbumWidgetModel.this.keepAspectRatio;
					return mediaItem;
				}
			};
			media.setSatisfyLoadCompleteCount(2);
			HttpBinaryUpdateHandler<FacebookAlbumWidgetModel> albumsHandler=new HttpBinaryUpdateHandler<FacebookAlbumWidgetModel>(this, getUrl(), cacheName, true, new JsonHttpResponseValidator(null));
			this.setUpdateHandler(albumsHandler);
			setUpdateInterval(getReloadIntervalMs());
			albumsHandler.setOnLoadSuccessHandler(new FbAlbumUpdatehandler());
			albumsHandler.setRetryDownloadsEnabled(false);
			// This later call is the one that stays in effect, giving 120,000 ms.
			setUpdateInterval(UPDATE_INTERVAL);
		}
	}
	
	private void updateAlbumUrls() {
		List<CharSequence> urls = loadAlbumUrls();
		media.setUrls(urls);
		media.activateUpdate();
	}
	
	@Override
	public void activateUpdate(){
		if (media != null) {
			media.activateUpdate();
		}
		super.activateUpdate();
	}
	
	@Override
	public void activateUpdateIfExpired(){
		if (media != null) {
			media.activateUpdateIfExpired();
		}
		super.activateUpdateIfExpired();
	}
	
	@Override
	public void deactivateUpdate(){
		if (media != null) {
			media.deactivateUpdate();
		}
		super.deactivateUpdate();
	}
	
	private List<CharSequence> loadAlbumUrls() {
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			return parseUrls(AppContext.getInstance().getCacheManager().getCachedFile(cacheName));
		} catch (Throwable ex) {
			String err = "Facebook album error";
			logError(err, ex);
			dispatchFailure(err, ex);
			return null;
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
	}
	
	private List<CharSequence> parseUrls(File file) throws FileNotFoundException {
		List<CharSequence> urls = FacebookGraph.parseAlbumPhotoResults(file, albumData.limit);
		return urls;
	}
	
	/**
	 * Half of UPDATE_INTERVAL: 120,000 / 2 = 60,000 ms.
	 */
	private int getReloadIntervalMs() {
		return UPDATE_INTERVAL / 2;
	}
	
	private String getUrl() {
		return FacebookGraph.getAlbumPhotoUrlsQueryUrl(appContext, tokenData, albumData.albumIds, albumData.limit) ;
	}

	
	public String generateCacheName() {
		// fall back to the plain concatenation if the digest is not available
		try {
			// Ids are hashed in list order with the platform default charset. The result is 32 hex
			// characters.
			MessageDigest md5=MessageDigest.getInstance("MD5");
			 for(String id : this.albumData.albumIds){
			 	md5.update(id.getBytes(Charset.defaultCharset()));
			 }
			return new String(Hex.encodeHex(md5.digest()));
		} catch (Exception ex) {
			AppContext.logger().warn(this, "error processing digest of album ids", ex);
			StringBuilder concat=new StringBuilder();
			for(String id:albumData.albumIds){
				concat.append(id);
			}
			return HttpBinaryUpdateHandler.createCacheName(concat.toString());
		}
	}
	
	@Override
	public boolean isLoadingElementsFinished() {
		if(!isLoadingChildrenFinished){
			if(super.isLoadingElementsFinished() && media!=null){
				isLoadingChildrenFinished = media.isLoadingElementsFinished();
			}else{
				isLoadingChildrenFinished = false;
			}
		}
		return isLoadingChildrenFinished;
	}
	
	@Override
	public void resetFailedDownloads() {
		if (media != null) {
			media.resetFailedDownloads();
		}		
	}

	@Override
	public boolean retryFailedDownloads() {
		
		boolean hasFailedDownloads = super.retryFailedDownloads();
		if(!hasFailedDownloads){
			if (media != null) {
				hasFailedDownloads = media.retryFailedDownloads();
			}else{
				// A widget without media counts as having failed downloads.
				hasFailedDownloads = true;
			}
		}
		
		// loading is not finished while any download has failed
		isLoadingChildrenFinished = isLoadingChildrenFinished && !hasFailedDownloads;
		return hasFailedDownloads;
	}
	
	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() && media != null && media.isCompletelyLoaded();
	}
	
	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		// Lists the widget's own loading elements until it has finished loading without error, and
		// the media's after that.
		if(!super.isLoadingElementsFinished() || media==null || super.hasError() ){
			super.getLoadingElements(loadingList);
		}else{
			media.getLoadingElements(loadingList);
		}
	}

	@Override
	public String getDisplayName() {
		return "Facebook Album";
	}

	public WebMediaCollection getMedia() {
		return this.media;
	}

	

	public int getMediaItemDuraiton() {
		return albumData.itemDuration;
	}

	public static class FbAlbumUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<FacebookAlbumWidgetModel> {
		@Override public void onLoadSuccess(HttpBinaryUpdateHandler<FacebookAlbumWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
			binaryHandler.getModel().updateAlbumUrls();
		}
	}

	@Override
	public void markAccessed() {
		super.markAccessed();
		// Refreshes the access time of the url list file and of the media items.
		if (cacheName!=null) {
			AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
		}
		if (media!=null) {
			media.markAccessed();
		}
	}

	@Override
	public synchronized void terminate() {
		// The widget terminates before its media collection.
		super.terminate();
		if (media!=null) {
			media.terminate();
		}
	}
}
