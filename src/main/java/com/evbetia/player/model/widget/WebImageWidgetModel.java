/*
 * Image widget that downloads and caches a picture from a URL that may be built from template
 * expressions. init reads any forced fit modes embedded in imageUrl, resolves the two alignments,
 * then evaluates the URL template. setImageExpandedUrl turns each new resolved URL into a fresh
 * HttpBinaryUpdateHandler with a derived cache name and a refresh interval. Template changes
 * re-enter that method through templateChangeListener. mapModel lets the model be swapped for the
 * capture or data-URL variant based on the URL prefix.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class WebImageWidgetModel extends WidgetModel<WebImageWidgetModel> implements IMediaFile, WidgetModel.DynamicModelMapper {
	
	@Expose public String defaultImageUrl;
	@Expose public String imageUrl;
	@Expose private String fitModeV;
	@Expose private String fitModeH;
	/**
	 * Milliseconds; passed through getMediaRefreshInterval, which enforces a floor.
	 */
	@Expose private Integer refreshInterval;
	
	private String cacheName;
	//url where image downloaded from
	private String imageExpandedUrl;
	
	protected ScaleAlignment scaleAlignH;
	protected ScaleAlignment scaleAlignV;
	
	/**
	 * 900000 ms, the floor applied to explicit refresh intervals.
	 */
	static final int MIN_REFRESH_INTERVAL = 15 * 60 * 1000;//15 min

	/**
	 * Marker in imageUrl followed by a horizontal and an optional vertical fit mode, separated by
	 * a comma and ending at an ampersand or at the end of the string.
	 */
	static final String PARAM_FORCE_FIT_PREFIX = "#nvForceFitMode=";
	static final String INPUT_CAPTURE_URL = "http://static.player.example/playerapp/capture/input";

	public ScaleAlignment getScaleAlignH() {
		return scaleAlignH;
	}
	
	public ScaleAlignment getScaleAlignV() {
		return scaleAlignV;
	}

	@Override
	public void init(int order) {
		super.init(order);
		// Setup happens only while no handler exists, which is on the first init.
		if (this.getUpdateHandler() == null) {
	        parseUrlFitMode();
			this.scaleAlignH = ScaleAlignment.getAlign(fitModeH);
			this.scaleAlignV = ScaleAlignment.getAlign(fitModeV);
			final CharSequence imageExpandedUrl = evaluateTemplate(imageUrl, templateChangeListener, this.templates);
            setImageExpandedUrl(imageExpandedUrl.toString());
		}
	}
	
    private void parseUrlFitMode() {
        if (imageUrl != null){
            int fitStartIdx = imageUrl.indexOf(PARAM_FORCE_FIT_PREFIX);
            if (fitStartIdx >= 0){
            	fitStartIdx+= PARAM_FORCE_FIT_PREFIX.length();
            	int fitEndIdx = imageUrl.indexOf("&", fitStartIdx);
            	// For example, #nvForceFitMode=fill,top&x=1 gives horizontal fill and vertical
            	// top; a single value applies to both directions.
            	String[] fitModes = imageUrl.substring(fitStartIdx, fitEndIdx >= 0 ? fitEndIdx : imageUrl.length()).split(",");
            	String paramFitModeH = fitModes[0];
            	String paramFitModeV = fitModes.length > 1 ? fitModes[1] : paramFitModeH;
            	// Blank values leave the serialized fit modes in place.
            	if (!StringUtils.isBlank(paramFitModeH)) {
            		this.fitModeH = paramFitModeH;
            	}
            	if (!StringUtils.isBlank(paramFitModeV)) {
            		this.fitModeV = paramFitModeV;
            	}
            }
        }
    }
    
    private void setImageExpandedUrl(String imageExpandedUrl){
    	Validate.notNull(imageExpandedUrl);
    	// An unchanged URL keeps the current handler and download. A blank URL is only logged and
    	// still goes through the steps below.
    	if (imageExpandedUrl.equals(this.imageExpandedUrl)){
    		return;
    	}
    	if (StringUtils.isBlank(imageExpandedUrl)){
    		logError("There is no value found in content parameters for image url: " + imageUrl);
        } else {
    		logDebug("imageUrl: " +  imageUrl + " imageExpandedUrl: " + imageExpandedUrl);
    	}

        if (!imageExpandedUrl.startsWith("http")){
        	imageExpandedUrl = "http://" + imageExpandedUrl;
        }
    	this.imageExpandedUrl = imageExpandedUrl;
		// The old handler is deactivated before it is replaced; updating is activated again once
		// the new interval is set.
		deactivateUpdate();
		// The cache name joins webImage, a name derived from the resolved URL and the path's
		// extension, so each distinct URL gets its own file.
		this.cacheName = "webImage" + File.separator + HttpBinaryUpdateHandler.createCacheName(imageExpandedUrl) + getExtension(imageExpandedUrl);
		final HttpBinaryUpdateHandler<WebImageWidgetModel> imageHandler = new HttpBinaryUpdateHandler<>(this, imageExpandedUrl, this.cacheName, true, null);
		this.setUpdateHandler(imageHandler);
		
    	setUpdateInterval(getRefreshPeriodMillis());
    	activateUpdate();
    }

	/**
	 * Returns the path extension with a leading dot, so /img/a.jpg gives .jpg. A path without an
	 * extension gives only a dot; .png is used only for a malformed URL.
	 */
	private String getExtension(String imageUrl) {
		String extension = ".png";
		try {
			final URL url = new URL(imageUrl);
			extension = "." + FilenameUtils.getExtension(url.getPath());
		} catch (MalformedURLException e) {
			logWarning("Can not get extension from imageUrl: " + imageUrl, e);
		}
		return extension;
	}

    public static Integer getMediaRefreshInterval(Integer refreshInterval, final WidgetModel<?> widget) {
		//-1 means no interval set. Otherwise the min interval to prevent us from abusing your server  
    	if (refreshInterval == null || refreshInterval <= 0){
			refreshInterval = -1;
		} else if (refreshInterval <= MIN_REFRESH_INTERVAL && (!widget.getAppContext().getSharedStore().isDebug() || refreshInterval <= 10000)){
    		widget.dispatchWarning("Media refresh interval is too low, using " + MIN_REFRESH_INTERVAL + "ms for " + widget.getDisplayName(), new Error("refresh interval too low"));
			refreshInterval = MIN_REFRESH_INTERVAL;
		} 
    	return refreshInterval;
    }
    
    /**
     * Uses the explicit interval if it is positive. Otherwise it takes the shared-store period in
     * minutes, defaulting to 120 when that is unset or non-positive; 120 gives 7200000 ms.
     */
    private int getRefreshPeriodMillis(){
		int refreshMs = getMediaRefreshInterval(refreshInterval, this);
    	if (refreshMs > 0){
    		return refreshMs;
    	} else {
    		long refreshPeriod = getAppContext().getSharedStore().getWebImageWidgetRefreshPeriodMinutes();
    		refreshPeriod = refreshPeriod <= 0 ? 120 : refreshPeriod;
    		return (int) TimeUnit.MINUTES.toMillis(refreshPeriod);
    	}
    }
    
    public String getCacheName(){
    	return this.cacheName;
    }

	@Override
	public File getMedia() {
		// Null until a cache name exists; after that, the cache manager's lookup for that name.
		return getCacheName() != null ? AppContext.getInstance().getCacheManager().getCachedFileIfExists(getCacheName()) : null;
	}
	
    private List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>();
	/**
	 * On a template change the URL is resolved again and updating is reactivated;
	 * setImageExpandedUrl returns early if the URL is unchanged.
	 */
	TemplateEngine.ITemplateListener templateChangeListener = new WidgetModel<WebImageWidgetModel>.TemplateChangeListener() {
        @Override
        public void onContentChange(CharSequence content) {
			setImageExpandedUrl(content.toString());
            activateUpdate();
        }
    };
    
    @Override
    public Class<? extends WidgetModel<?>> mapModel() {
        // Null means no remapping. Capture URLs map to VideoCaptureWidgetModel and data URLs map
        // to WebImageDataWidgetModel.
        if (!StringUtils.isEmpty(imageUrl)) {
            if (imageUrl.startsWith(INPUT_CAPTURE_URL)) {
                return VideoCaptureWidgetModel.class;
            } else if (imageUrl.startsWith("data:")) {
                return WebImageDataWidgetModel.class;
            }
        }
        return null;
    }
}
