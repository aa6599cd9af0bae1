/*
 * Registry of font families keyed by family name, where each FontEntry holds up to four
 * FontElement faces. addFonts creates missing faces from FontReference keys and adds them to a
 * WebMediaCollection, and getFont returns the closest available face for a requested style.
 * Entries are held through WeakReference, so a family drops out once nothing else references its
 * FontEntry; clean removes the emptied map slots. The downloadsComplete flag is cleared when an
 * entry is created or when failed downloads are reset, and while it is set retryFailedDownloads
 * skips its scan. The map and the flag are guarded by synchronizing on fontEntries, and face
 * creation for one family by synchronizing on its FontEntry.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.widget.base.WebMediaCollection;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FontManager {
    public static final String[] fontExtensions = {
            "ttf",
            "otf",
            "woff",
            "woff2"
    };

    /**
     * Read and written only while synchronized on fontEntries.
     */
    boolean downloadsComplete = false;
    /**
     * Values are weak, so get() may return null for a family whose entry has been collected.
     */
    Map<String, WeakReference<FontEntry>> fontEntries = new HashMap<>();

    /**
     * One slot per style; a null slot means no reference has supplied a key for that face yet.
     */
    public static class FontEntry {
        public FontElement regular;
        public FontElement bold;
        public FontElement italic;
        public FontElement boldItalic;

        public void resetFailedDownloads(){
            if(regular != null){
                regular.resetFailedDownloads();
            }

            if(bold != null){
                bold.resetFailedDownloads();
            }

            if(italic != null){
                italic.resetFailedDownloads();
            }

            if(boldItalic != null){
                boldItalic.resetFailedDownloads();
            }
        }

        /**
         * Each retry call comes before "|| hasRetry", so every face is retried even after an
         * earlier one has returned true.
         */
        public boolean retryFailedDownloads(){
            boolean hasRetry = false;

            hasRetry = retryFailedDownload(regular) || hasRetry;
            hasRetry = retryFailedDownload(bold) || hasRetry;
            hasRetry = retryFailedDownload(italic) || hasRetry;
            hasRetry = retryFailedDownload(boldItalic) || hasRetry;

            return hasRetry;
        }

        /**
         * Empty slots count as complete, so an entry with no faces is complete.
         */
        public boolean isLoadComplete(){
            return (regular == null || regular.isLoadComplete())
                    && (bold == null || bold.isLoadComplete())
                    && (italic == null || italic.isLoadComplete())
                    && (boldItalic == null || boldItalic.isLoadComplete());
        }

        public boolean retryFailedDownload(FontElement fontElement){
            boolean hasRetry = false;

            if(fontElement != null){
                hasRetry = fontElement.retryFailedDownloads();
            }

            return hasRetry;
        }
    }

    public WebMediaCollection addFonts(List<FontReference> fontReferences, IAppContext appContext, WebMediaCollection webMediaCollection){
        if(fontReferences == null){
            throw new RuntimeException("internal error: null font references");
        }

        // The same family in several references shares one entry; faces that already exist are
        // reused and added to the collection again.
        for(FontReference fontRef : fontReferences){
            FontEntry fontEntry = getOrCreateFontEntry(fontRef.familyName);

            // Locking the entry stops two concurrent callers from creating two elements for the
            // same slot.
            synchronized (fontEntry){
                if(!StringUtils.isEmpty(fontRef.regularKey)){
                    if(fontEntry.regular == null){
                        fontEntry.regular = createFontElement(appContext, fontEntry, fontRef.regularKey,
                                fontRef.familyName, false, false);
                    }
                    webMediaCollection.addMediaItem(fontEntry.regular);
                }

                if(!StringUtils.isEmpty(fontRef.italicKey)){
                    if(fontEntry.italic == null){
                        fontEntry.italic = createFontElement(appContext, fontEntry, fontRef.italicKey,
                                fontRef.familyName, true, false);
                    }
                    webMediaCollection.addMediaItem(fontEntry.italic);
                }

                if(!StringUtils.isEmpty(fontRef.boldKey)){
                    if(fontEntry.bold  == null){
                        fontEntry.bold  = createFontElement(appContext, fontEntry, fontRef.boldKey,
                                fontRef.familyName,false, true);
                    }
                    webMediaCollection.addMediaItem(fontEntry.bold);
                }

                if(!StringUtils.isEmpty(fontRef.boldItalicKey)){
                    if(fontEntry.boldItalic  == null){
                        fontEntry.boldItalic  = createFontElement(appContext, fontEntry, fontRef.boldItalicKey,
                                fontRef.familyName,true, true);
                    }
                    webMediaCollection.addMediaItem(fontEntry.boldItalic);
                }
            }
        }
        return webMediaCollection;
    }

    public FontEntry getFontEntry(String familyName){
        FontEntry entry = null;
        synchronized (fontEntries){
            WeakReference<FontEntry> fontRf = fontEntries.get(familyName);
            if(fontRf != null){
                entry = fontRf.get();
            }
        }
        return entry;
    }

    public FontElement getFont(String familyName, boolean isBold, boolean isItalic){
        FontElement result = null;
        FontEntry fontEntry = getFontEntry(familyName);
        if(fontEntry != null){

            // Falls back through the other faces, closest style first; for example, bold italic
            // with only regular and bold present returns bold. The result is null when the family
            // is unknown or has no faces.
            if(!isBold && !isItalic) {
                result = getFirstNonNull(fontEntry.regular, fontEntry.bold, fontEntry.italic, fontEntry.boldItalic);

            } else if(isItalic) {
                if(!isBold){
                    result = getFirstNonNull(fontEntry.italic, fontEntry.regular, fontEntry.boldItalic, fontEntry.bold);
                } else {
                    result = getFirstNonNull(fontEntry.boldItalic, fontEntry.italic, fontEntry.bold, fontEntry.regular);
                }
            } else {
                result = getFirstNonNull(fontEntry.bold, fontEntry.regular, fontEntry.boldItalic, fontEntry.italic);

            }
        }
        return result;
    }

    private FontElement getFirstNonNull(FontElement entry1, FontElement entry2, FontElement entry3, FontElement entry4){
        if(entry1 != null){
            return entry1;
        }

        if(entry2 != null){
            return entry2;
        }

        if(entry3 != null){
            return entry3;
        }

        return entry4;
    }

    public void resetFailedDownloads(){
        synchronized(fontEntries) {
            downloadsComplete = false;
            for (WeakReference<FontEntry> entry : fontEntries.values()) {
                FontEntry fontEntry = entry.get();
                if(fontEntry != null){
                    fontEntry.resetFailedDownloads();
                }
            }
        }
    }

    public boolean retryFailedDownloads(){
        boolean hasRetry = false;

        synchronized(fontEntries) {
            // When the flag is already set, true is returned without touching any entry.
            if(!this.downloadsComplete) {
                for (WeakReference<FontEntry> entry : fontEntries.values()) {
                    FontEntry fontEntry = entry.get();
                    if (fontEntry != null) {
                        // Collected entries are skipped.
                        hasRetry = fontEntry.retryFailedDownloads() || hasRetry;
                        this.downloadsComplete = fontEntry.isLoadComplete() && this.downloadsComplete;
                    }
                }

                // Any restarted download forces the flag back to false.
                this.downloadsComplete = hasRetry ? false : this.downloadsComplete;
                return hasRetry;
            } else {
                return true;
            }
        }
    }

    public void clean(){
        synchronized(fontEntries) {
            // Keys are gathered first and removed afterwards, because removing from a HashMap
            // while iterating its entry set throws ConcurrentModificationException.
            Set<String> removedKeys = new HashSet<>();
            for(Map.Entry<String, WeakReference<FontEntry>> entry : fontEntries.entrySet()){
                if(entry.getValue() == null || entry.getValue().get() == null){
                    removedKeys.add(entry.getKey());
                }
            }

            for(String removedKey : removedKeys){
                fontEntries.remove(removedKey);
            }
        }
    }

    /**
     * Reuses a live entry. A missing or collected one is replaced, and the flag is cleared because
     * the new entry's faces have not loaded.
     */
    public FontEntry getOrCreateFontEntry(String familyName){
        FontEntry result = null;
        synchronized (fontEntries){
            WeakReference<FontEntry> fontRf = fontEntries.get(familyName);
            if(fontRf != null){
                result = fontRf.get();
            }
            if(result == null){
                downloadsComplete = false;
                result = new FontEntry();
                fontEntries.put(familyName, new WeakReference<FontEntry>(result));
            }
        }

        return result;
    }

    public FontElement createFontElement(IAppContext appContext, FontEntry fontEntry, String key, String familyName, boolean isItalic,  boolean isBold){
        FontHolder holder = createHolder(key, familyName, isItalic, isBold);
        return new FontElement(fontEntry, holder);
    }

    /**
     * Public factory for holders, so a subclass can override it to supply its own FontHolder.
     */
    public FontHolder createHolder(String key, String familyName, boolean isItalic, boolean isBold){
        return new FontHolder(key, familyName, isItalic, isBold);
    }
}
