/*
 * Media element for one font face: a family plus bold and italic flags, held in a FontHolder. The
 * constructor derives the display label, the download URL and the cache file name from the
 * holder's key. init chooses the update handler. When the media file is already present, a
 * NotifyUpdateHandler is used and the typeface is loaded at once. Otherwise a shared HTTP binary
 * handler downloads the file, and the inner FontLoader loads it into the holder when LOAD_COMPLETE
 * arrives. runUpdate starts the download on its first call and treats every later call as a retry
 * of failed downloads.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.util.Base64;
import com.evbetia.player.util.FileUtil;

import java.io.File;

public class FontElement extends WebMedia<FontElement> {
    /**
     * The cache prefixes keep custom and stock font files in separate cache subfolders.
     */
    public static final String CUSTOM_CACHE_PREFIX = "cfont/";
    public static final String STOCK_CACHE_PREFIX = "sysfonts/";
    static final String ENCODED_FONT_URL_PREFIX = "fntbu_";
    static final String STOCK_FONT_KEY_PREFIX = "fonts/";
    private static final String[] fontDomainPrefix = {
            "fonts.gstatic.com",
            "cdn-static.",
            "cdn-static-",
    };
    /**
     * Tells the first runUpdate call, which starts the normal update, apart from later calls,
     * which only retry.
     */
    private boolean updateInvoked = false;

    final FontHolder holder;
    final FontManager.FontEntry fontEntry;

    public FontElement(FontManager.FontEntry fontEntry, FontHolder holder) {
        displayLabel = getFontLabel(holder);
        url = getFontUrl(holder, appContext);
        cacheName = getCacheName(holder);
        this.holder = holder;
        this.fontEntry = fontEntry;
    }

    /**
     * Uses the raw key, so an encoded URL key is named from its encoded form. "..' is replaced
     * before the prefix is stripped, so "fonts/a/../b.ttf" becomes "sysfonts/a/__/b.ttf"; custom
     * keys go through FileUtil with the "cfont/" prefix.
     */
    public String getCacheName(FontHolder holder){
        String key = holder.getKey();
        String cacheName;
        if(key.startsWith(STOCK_FONT_KEY_PREFIX)){
            cacheName = STOCK_CACHE_PREFIX + key.replace("..", "__").substring(STOCK_FONT_KEY_PREFIX.length());
        } else {
            cacheName = CUSTOM_CACHE_PREFIX + getSafeName(holder.getKey());
        }
        return cacheName;
    }

    public String getSafeName(String key) {
        return FileUtil.generateFileSafeName(key);
    }

    /**
     * Keys carrying ENCODED_FONT_URL_PREFIX hold a Base64 payload after it, which is decoded with
     * the platform default charset; any other key is returned unchanged.
     */
    private static String decodeFontUrl(String origKey){
        String key = origKey;
        if(origKey.startsWith(ENCODED_FONT_URL_PREFIX)){
            byte[] decodedBytes = Base64.getDecoder().decode(origKey.substring(ENCODED_FONT_URL_PREFIX.length()));
            key = new String(decodedBytes);
        }
        return key;
    }

    private static boolean isFontUrl(String key){
        for(String domainPrefix : fontDomainPrefix){
            if(key.startsWith("http://" + domainPrefix) || key.startsWith("https://" + domainPrefix)){
                return true;
            }
        }
        return false;
    }

    /**
     * There are three cases, checked in order: stock keys keep their "fonts/" prefix and are
     * appended to the static media URL, recognized font URLs are used as they are, and anything
     * else is resolved through getCreativeUrl.
     */
    public static String getFontUrl(FontHolder holder, IAppContext appContext){
        String key = decodeFontUrl(holder.getKey());
        String url;
        if(key.startsWith(STOCK_FONT_KEY_PREFIX)){
            url = appContext.staticMediaUrl() + key;
        } else if(isFontUrl(key)){
            url = key;
        } else {
            url = appContext.getCreativeUrl(key);
        }
        return url;
    }

    /**
     * For family "Arial": bold and italic gives "Arial(i,b)", bold only "Arial(b)", italic only
     * "Arial(i)", and neither gives plain "Arial".
     */
    public static String getFontLabel(FontHolder holder){
        StringBuilder keySb = new StringBuilder(holder.getFamilyName());
        if(holder.isBold() || holder.isItalic()){
            keySb.append("(");
            if(holder.isItalic()){
                keySb.append("i");
            }
            if(holder.isBold()){
                if(!holder.isItalic()){
                    keySb.append("b");
                } else {
                    keySb.append(",b");
                }
            }
            keySb.append(")");
        }
        return keySb.toString();
    }

    @Override
    public synchronized void init(int typeHint) {
        // Skips the call when already initialized or when a handler is already set, so repeated
        // calls never create a second handler.
        if (!isInitialized() && getUpdateHandler() == null) {
            if(getMedia() == null){
                IUpdateHandler<FontElement> updateHandler = HttpBinaryUpdateHandler.createSharedHandler(this, getUrl(), getCacheName());
                updateHandler.addModelListener(new FontLoader());
                setUpdateHandler(updateHandler);
            } else {
                IUpdateHandler<FontElement> updateHandler = new NotifyUpdateHandler<>(this, getCacheName());
                setUpdateHandler(updateHandler);

                if (isLogTrace()) {
                    logTrace(displayLabel + " font file exists, using local for " + getUrl());
                }

                // usually, when download completed the flow is driven by the FontLoader
                // since file was pre-downloaded - follow directly to onLoadComplete
                onLoadComplete();
            }
        }
    }

    @Override
    public void runUpdate() {
        // A later call does not restart the update; it only retries whatever failed.
        if(!updateInvoked){
            updateInvoked = true;
            super.runUpdate();
        } else {
            // this is a retry
            retryFailedDownloads();
        }
    }

    public FontHolder getFont(){
        return holder;
    }

    /**
     * Does nothing while no media file is available; the holder itself ignores a reload once it
     * has a typeface.
     */
    public void onLoadComplete(){
        File media = getMedia();
        if(media != null){
            holder.loadFromFile(media);
        }
    }

    @Override
    public boolean isLoadingElementsFinished() {
        return isLoadComplete() || hasError();
    }

    /**
     * Every face of a family reports the same id, the family name.
     */
    @Override
    public String getId() {
        return holder.getFamilyName();
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.binary;
    }

    /**
     * Listener added only on the download path; it acts on LOAD_COMPLETE and LOAD_ERROR and
     * ignores every other update type.
     */
    public class FontLoader implements IAsyncModelListener<FontElement> {
        @Override
        public boolean onBeforeUpdate(ModelUpdateInfo<? extends FontElement> updateInfo) {

            switch(updateInfo.getUpdateType()){
                case ModelUpdateInfo.LOAD_COMPLETE:
                    if (isLogTrace()) {
                        logTrace(displayLabel + " done loading " + getUrl());
                    }
                    onLoadComplete();
                    break;

                case ModelUpdateInfo.LOAD_ERROR:
                    logDebug(displayLabel + " error loading font " + updateInfo.getData());
                    break;

                // ignore other update types
            }

            return false;
        }

        @Override
        public void onUpdate(ModelUpdateInfo<? extends FontElement> updateInfo) {

        }

    }
}
