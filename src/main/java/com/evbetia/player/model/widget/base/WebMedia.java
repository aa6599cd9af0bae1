/*
 * Describes one downloadable file by its URL and gives it a local cache name, then picks how it
 * gets loaded. The constructor derives the cache name. init runs once and chooses a shared HTTP
 * download handler when the cache holds no file under that name, or a preprocess handler when the
 * file is already cached. The update calls pass through to the parent only until the load
 * completes, and createMedia builds the image, video or generic subclass from a media type.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.MediaPreprocessUpdateHandler;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class WebMedia<Model extends WidgetModel<Model>> extends WidgetModel<Model> implements IMediaFile,IWebMedia {

	
	protected CharSequence source;
	protected String displayLabel;
	protected String cachePrefix;
	protected String cacheName;
	protected String url;
	
	public static WebMedia<?> createMedia(String displayLabel, CharSequence source, MediaType mediayType, String cachePrefix){
		return createMedia(displayLabel,source,mediayType,cachePrefix,null);
	}
	
	/**
	 * Image maps to WebImage, video to WebVideo, and every other value from MediaType.safe maps to
	 * WebData.
	 */
	public static WebMedia<?> createMedia(String displayLabel, CharSequence source, MediaType mediayType, String cachePrefix, String cacheId){
		switch (MediaType.safe(mediayType)) {
			case image:return new WebImage(displayLabel,source,cachePrefix,cacheId);
			case video:return new WebVideo(displayLabel,source,cachePrefix,cacheId);			
			default:return new WebData(displayLabel,source,cachePrefix,cacheId);				
		}
	}
	
	public WebMedia() {
	}
	
	public WebMedia(String displayLabel, CharSequence source, String cachePrefix) {
		this(displayLabel,source,cachePrefix,null);
	}

	/**
	 * source must not be null, because url is taken from its toString.
	 */
	public WebMedia(String displayLabel, CharSequence source, String cachePrefix, String cacheId) {
		this.source = source;
		this.url = source.toString();
		this.displayLabel = displayLabel;
		this.cachePrefix = cachePrefix;
		// Without a cacheId the name is built from the URL by createCacheName; with one,
		// cachePrefix is joined directly to cacheId.
		if(cacheId==null){
			this.cacheName=cachePrefix + HttpBinaryUpdateHandler.createCacheName(url);
		}else{
			this.cacheName=cachePrefix + cacheId;
		}
		// The query string is cut off before the extension is read, and only an extension of 2 to
		// 4 characters is kept. For .../pic.jpeg?w=200 the name gets .jpeg appended, while a
		// one-letter or longer extension adds nothing. A '?' at index 0 is not cut.
		String urlName = url;
		int qi = urlName.indexOf('?');
        if(qi > 0){
        	urlName = urlName.substring(0,qi);
        }
		String ext = FilenameUtils.getExtension(urlName);
		if(ext.length()<5 && ext.length()>1)
			this.cacheName+="."+ext;
	}

	@Override
	public void init(int order) {
		// Repeated calls do nothing, and an update handler set before init is kept.
		if(!isInitialized()){
			super.init(order);					
			if(getUpdateHandler()==null){
				// A null from getMedia means nothing is cached yet, so the file is fetched from
				// source into cacheName.
				if(getMedia()==null){
					IUpdateHandler<Model> handler = HttpBinaryUpdateHandler.createSharedHandler((Model) this,source,cacheName);
					setUpdateHandler(handler);				
				}else{
					IUpdateHandler<Model> handler = new MediaPreprocessUpdateHandler<Model>((Model) this,cacheName);
					setUpdateHandler(handler);	
					if(AppContext.logger().isTrace(this))
						AppContext.logger().trace(this,"media exists, using local for " + url);
				}
			}
		}
	}	

	@Override
	public void runUpdate() {
		// Once the load is complete, further update requests are ignored; the two activate methods
		// below follow the same rule.
		if(!isLoadComplete()){
			super.runUpdate();
		}
	}
	
	@Override
	public void activateUpdate() {
		if(!isLoadComplete()){
			super.activateUpdate();
		}
	}
	@Override
	public void activateUpdateIfExpired() {
		if(!isLoadComplete()){
			super.activateUpdateIfExpired();
		}
	}

	public void performUpdate() {
	}
	
	public String getCacheName() {
		return cacheName;
	}
	
	@Override
	public String getDisplayName() {
		return displayLabel;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}
	
	@Override
	public String getUrl() {
		return url;
	}	

	
	public String getCachePrefix() {
		return cachePrefix;
	}	
	
	
	
	/**
	 * The cache name doubles as the id, so two items with the same cache name share an id.
	 */
	public String getId() {
		return getCacheName();
	}
	
	@Override
	public List<String>getCacheNames(){
		return Collections.singletonList(cacheName);
	}
	
	@Override
	public MediaType getMediaType() {
		return MediaType.unknown;
	}
	
	public static class WebData extends WebMedia<WebData>{
		public WebData(String displayLabel, CharSequence source, String cachePrefix) {
			super(displayLabel, source, cachePrefix,null);
		}
		public WebData(String displayLabel, CharSequence source, String cachePrefix, String cacheId) {
			super(displayLabel, source, cachePrefix, cacheId);
		}
	}	
	
	@Override
	public File getMedia(){
		// Returns whatever the cache manager holds under the cache name, or null when the name is
		// null; init treats null as not cached.
		String cacheName = getCacheName();
		if(cacheName!=null)
			return AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
		else
			return null;
	}
	
}
