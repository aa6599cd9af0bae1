/*
 * Builds an offline screen from the files found in an import directory and stores it in the
 * content cache. Each file takes one of three paths: a composite pack is unpacked into the cache
 * and yields playlist items, a fonts archive has its font files copied into a font subfolder, and
 * any other file is copied in as a single media item. loadOfflineScreen decides whether a rebuild
 * is needed. generateOfflinePlaylist cleans the cache and stores the screen as JSON under
 * "screen." plus the screen key. generatePlaylist then numbers the items in import order. Every
 * file written to the cache has its modified and access timestamps set through the cache manager
 * right after the write.
 */
package com.evbetia.player.offline;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.util.DOMUtil;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

class OfflineScreenModelGenerator {
    /**
     * Every generated item is tied to this single playlist key, which generatePlaylist stamps on
     * all items after they are collected.
     */
    public static final String OFFLINE_PLAYLIST_KEY = "offline-playlist-key";

    /**
     * Callers receive this key, while the stored screen JSON lives under the cache name "screen."
     * followed by it.
     */
    public static final String OFFLINE_SCREEN_KEY = "offline-player-key";

    public static final ObjectLogger LOGGER = new ObjectLogger(AppContext.logger(), OfflineScreenModelGenerator.class);

    /**
     * A single parser instance is shared by importCreative for every creative.xml it reads.
     */
    public static final DocumentBuilder DOCUMENT_BUILDER = DOMUtil.createDocumentBuilder();

    public static final Gson GSON = Strings.GSON;

    /**
     * This lookup set comes from FontManager's extension list, and copyFontsZipToCache skips any
     * zip entry whose extension is not in it.
     */
    public static final Set<String> fontExtensionsSet = new HashSet<String>(Arrays.asList(FontManager.fontExtensions));

    /**
     * @param importDirStr path to the directory to import files from
     *
     * @return screen key or null if nothing can be loaded
     *
     * @throws IOException
     */
    public static String loadOfflineScreen(String importDirStr, IAppContext appContext) throws IOException {
        String result = null;
        File importDir = new File(importDirStr);

        // If the path is missing or is a plain file, nothing is imported and the fallback below
        // alone decides the result.
        if (importDir.isDirectory()) {
            List<File> contentFiles = OfflineImportFiles.getImportFiles(importDir);
            String importMsg = contentFiles.size() + " files from " + importDir;
            LOGGER.info("importing " + importMsg);

            if (!contentFiles.isEmpty()) {
                // OfflineModifyInfo compares the found files with what was saved for the cached
                // screen. saveUpdateInfo runs only after generation returns, so an IOException
                // during import leaves the old info in place and the next call tries again.
                OfflineModifyInfo modifyInfo = new OfflineModifyInfo(appContext, contentFiles, "screen." + OFFLINE_SCREEN_KEY);

                if (modifyInfo.isUpdateNeeded()) {
                    generateOfflinePlaylist("screen." + OFFLINE_SCREEN_KEY, contentFiles, appContext);
                    modifyInfo.saveUpdateInfo();
                    result = OFFLINE_SCREEN_KEY;
                    // green
                    appContext.displaySystemMessage(null, "Imported embedded content: " + importMsg, 0xFF00FF00);
                } else {
                    LOGGER.info("import content is up to date, skipping import");
                }

            }

        } else {
            LOGGER.info("import directory '" + importDir + "' does not exist");
        }

        // The fallback is reached when the directory is missing, has no import files, or is
        // unchanged. For example, with unchanged content the result is still null after the skip,
        // an existing cached screen is found, and the key is returned. With no cached screen
        // either, null is returned and an error message is shown.
        if (result == null) {
            if (appContext.getCacheManager().getCachedFileIfExists("screen." + OFFLINE_SCREEN_KEY) != null) {
                LOGGER.info("no files imported, using existing offline content");
                result = OFFLINE_SCREEN_KEY;
            } else {
                String msg = "Embed: no files imported from '" + importDir.getAbsolutePath() + "' and no existing offline content found";
                LOGGER.error(msg);
                // red
                appContext.displaySystemMessage(null, msg, 0xFFFF0000);
            }
        }

        return result;
    }

    public static void generateOfflinePlaylist(String screenCacheName, List<File> contentFiles, IAppContext appContext) throws IOException {
        // The cache is cleaned first, so everything written by generatePlaylist below comes after
        // the cleanup.
        appContext.getCacheManager().cleanCacheDir(TimeProvider.currentTimeMillis());

        ScreenOfflineVO playlistChannel = generatePlaylist(contentFiles, appContext);
        appContext.getCacheManager().store(screenCacheName, GSON.toJson(playlistChannel));
    }

    public static ScreenOfflineVO generatePlaylist(List<File> contentFiles, IAppContext appContext) throws IOException {
        ScreenOfflineVO result = new ScreenOfflineVO();
        PlaylistOfflineVO playlist = new PlaylistOfflineVO();
        playlist.playlistKey = OFFLINE_PLAYLIST_KEY;
        result.playlists.add(playlist);

        playlist.playlistItems = new ArrayList<PlaylistItemDTO>();

        // The extension from FilenameUtils has no dot. Composite pack extensions are checked
        // first, then the exact name fonts.zip, and every other file is treated as plain media.
        for (File mediaFile : contentFiles) {
            String extension = FilenameUtils.getExtension(mediaFile.toString());

            if (OfflineImportFiles.compositeExtensions.contains(extension)) {
                addCompositeFileToItems(mediaFile, extension, playlist.playlistItems, appContext);
            } else if (mediaFile.getName().equals("fonts.zip")) {
                copyFontsZipToCache(mediaFile, appContext);
            } else {
                addMediaFileToItems(mediaFile, extension, playlist.playlistItems, appContext);
            }
        }

        // Order keys follow list order, so three collected items get 0, 1 and 2, and items from
        // earlier files play first. adjustForPlayerItem runs last so it sees each item's final
        // creative and file keys.
        long order = 0;

        for (PlaylistItemDTO item : playlist.playlistItems) {
            item.setOrderKey(order++);
            item.setPlaylistKey(OFFLINE_PLAYLIST_KEY);
            item.adjustForPlayerItem();
        }

        // green
        appContext.displaySystemMessage(null, "Finished importing " + contentFiles.size() + " files", 0xFF00FF00);

        return result;
    }

    public static void addMediaFileToItems(File mediaFile, String extension, List<PlaylistItemDTO> items, IAppContext appContext) throws IOException {
        // Files whose duration is zero or negative are skipped without any message and are never
        // copied into the cache.
        long duration = getDuration(mediaFile, appContext);

        if (duration > 0) {
            IContentCacheManager cacheManager = appContext.getCacheManager();
            // A random UUID plus the original extension serves as both creative key and file key,
            // and the file name survives only as the label. For example, clip.mp4 is cached as
            // "media.<uuid>.mp4", so importing the same file twice gives two separate entries.
            PlaylistItemDTO item = generateItem(UUID.randomUUID().toString() + "." + extension, mediaFile.getName(), duration);
            items.add(item);

            String cacheName = "media." + item.getCreativeKey();
            File cachedFile = new File(cacheManager.getContentCacheDir().getAbsolutePath() + File.separator + cacheName);
            // The true flag keeps the source file's last-modified date on the copy.
            FileUtils.copyFile(mediaFile, cachedFile, true);
            cacheManager.setModifiedTimestamp(cacheName, TimeProvider.currentTimeMillis());
            cacheManager.setAccessTimestamp(cacheName);
        }

    }

    public static void copyFontsZipToCache(File fontsZip, IAppContext appContext) throws IOException {
        IContentCacheManager cacheManager = appContext.getCacheManager();
        ZipEntry entry;
        String fontDirectory = "sysfonts/";

        // The folder must exist before the FileOutputStream below can create files in it. The
        // return value of mkdirs is ignored.
        new File(cacheManager.getContentCacheDir(), fontDirectory).mkdirs();

        ZipInputStream zip = new ZipInputStream(new FileInputStream(fontsZip));

        try {
            while ((entry = zip.getNextEntry()) != null) {
                // Directory parts are stripped from entry names, so fonts from subfolders land
                // flat in sysfonts/ and a later entry with the same name overwrites an earlier
                // one.
                String simpleName = getSimpleFileName(entry.getName());
                String ext = FileUtil.getExtension(simpleName);

                if (!fontExtensionsSet.contains(ext)) {
                    continue;
                }

                String cacheName = fontDirectory + simpleName;

                File cachedFile = new File(cacheManager.getContentCacheDir(), cacheName);

                OutputStream cachedFileOutput = new FileOutputStream(cachedFile);

                try {
                    // IOUtils.copy reads only up to the end of the current zip entry. Each output
                    // file is closed per entry, but the zip stream stays open for the next entry.
                    IOUtils.copy(zip, cachedFileOutput);
                } finally {
                    cachedFileOutput.close();
                }

                cacheManager.setModifiedTimestamp(cacheName, TimeProvider.currentTimeMillis());
                cacheManager.setAccessTimestamp(cacheName);
            }
        } finally {
            zip.close();
        }

    }

    public static void addCompositeFileToItems(File mediaFile, String extension, List<PlaylistItemDTO> items, IAppContext appContext) throws IOException {
        IContentCacheManager cacheManager = appContext.getCacheManager();
        PlaylistItemDTO item;
        ZipEntry entry;
        // For nvscr packs, creatives are still cached but not added as items here, so their items
        // come only from the playlist data gathered by screenData.
        boolean isScreenPack = extension.equals("nvscr");

        ZipInputStream zip = new ZipInputStream(new FileInputStream(mediaFile));

        // readers of single entries must not close the whole zip stream
        FilterInputStream uncloseable = new FilterInputStream(zip) {
            @Override
            public void close() {
                //create fake open stream
            }
        };

        try {
            InputStream uncloseableZip = uncloseable;
            // Both collectors gather entries across the whole loop, and they are read out only
            // after the last entry.
            FontExportContent fontData = new FontExportContent(appContext);
            ScreenExportContent screenData = new ScreenExportContent(appContext);

            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                String entryName = entry.getName();
                String simpleName = getSimpleFileName(entryName);

                // Routing goes by path prefix, and the order of checks matters. A creative.xml
                // under creatives/ is parsed as a creative before the media check below can see
                // it.
                if (entryName.startsWith("creatives/") && simpleName.equals("creative.xml")) {
                    try {
                        item = importCreative(uncloseableZip, cacheManager);

                        if (!isScreenPack && item != null) {
                            items.add(item);
                        }
                    } catch (org.xml.sax.SAXException e) {
                        LOGGER.error("failed to parse creative.xml", e);
                    }
                } else if (entryName.startsWith("media/") || (entryName.startsWith("creatives/") && (MediaType.isVideoFileName(simpleName) || MediaType.isImageFileName(simpleName)) && !simpleName.contains(".ico.") && !simpleName.contains(".prv."))) {
                    importMedia(simpleName, "media.", entry, uncloseableZip, cacheManager);
                } else if (entryName.startsWith("fonts/") && !simpleName.endsWith(".json")) {
                    // Subfolders are kept in the font path, so "fonts/a/b.ttf" becomes "a/b.ttf".
                    String fontPath = entryName.substring("fonts/".length());

                    // An entry such as "fonts/../x.ttf" resolves outside sysfonts, so it is logged
                    // and not written.
                    if (isInsideDir(new File(cacheManager.getContentCacheDir(), "sysfonts"), fontPath)) {
                        fontData.addFontFile("sysfonts/", fontPath, uncloseableZip);
                    } else {
                        LOGGER.error("skipping font entry outside font directory: " + entryName);
                    }
                } else if (entryName.startsWith("cfonts/") && !simpleName.endsWith(".json")) {
                    // Custom font entries keep only their simple name, so their folders are
                    // flattened.
                    fontData.addFontFile("cfont/", simpleName, uncloseableZip);
                } else if (entryName.startsWith("screens/") && simpleName.endsWith(".json")) {
                    screenData.addScreenJson(uncloseableZip);
                } else if (entryName.startsWith("playlists/") && simpleName.endsWith(".json")) {
                    screenData.addPlaylistJson(uncloseableZip);
                }
            }

            // Items built from the screen and playlist JSON are appended after any creative items
            // added during the loop.
            fontData.finishCollected();
            items.addAll(screenData.getPlaylistItems());
        } finally {
            zip.close();
        }
    }

    public static File importMedia(String name, String cachePrefix, ZipEntry entry, InputStream in, IContentCacheManager cacheManager) throws IOException {
        String cacheName = cachePrefix + name;
        // The cache name is prefix plus name, so "media." and "logo.png" give "media.logo.png",
        // and the same name from another pack overwrites it.
        File cachedFile = new File(cacheManager.getContentCacheDir().getAbsolutePath(), cacheName);
        FileUtils.copyInputStreamToFile(in, cachedFile);
        // The file date comes from the zip entry, while the cache manager timestamps use the
        // current time.
        cachedFile.setLastModified(entry.getTime());

        cacheManager.setModifiedTimestamp(cacheName, TimeProvider.currentTimeMillis());
        cacheManager.setAccessTimestamp(cacheName);

        return cachedFile;
    }

    public static PlaylistItemDTO importCreative(InputStream in, IContentCacheManager cacheManager) throws SAXException, IOException {
        // Parsing consumes the current entry's stream, which is why callers pass the wrapper whose
        // close does nothing.
        CreativeExportContent creativeData = new CreativeExportContent(DOCUMENT_BUILDER.parse(in));

        // A creative without content writes no cache file and returns null, and the caller drops
        // the null.
        if (creativeData.hasContent()) {
            String cacheName = "content." + creativeData.key;

            File cachedFile = new File(cacheManager.getContentCacheDir().getAbsolutePath(), cacheName);
            FileUtils.write(cachedFile, creativeData.generateContentFile());
            cachedFile.setLastModified(creativeData.data.modifiedDate.getTime());
            cacheManager.setModifiedTimestamp(cacheName, TimeProvider.currentTimeMillis());
            cacheManager.setAccessTimestamp(cacheName);

            // The creative key becomes both creative key and file key, so adjustForPlayerItem
            // leaves it unchanged later.
            PlaylistItemDTO item = generateItem(creativeData.key, creativeData.name, creativeData.getDuration());

            return item;
        }

        return null;
    }

    public static PlaylistItemDTO generateItem(String creativeKey, String label, long duration) {
        // Every generated item has statistics off, no recurrence settings, one key used as both
        // creative key and file key, and a fixed start and expiry window.
        PlaylistItemDTO item = new PlaylistItemDTO();
        item.setCollectStatistics(false);
        item.setCreativeKey(creativeKey);
        item.setFileKey(creativeKey);
        item.setDuration(duration);
        item.setCreativeLabel(label);
        item.setExpireDate("9999-12-30 00:00:00");
        item.setStartDate("0000-00-00 00:00:00");
        item.setStartReccurenceTime(null);
        item.setExpireReccurenceTime(null);
        item.setSelectedReccurenceDays(null);

        return item;
    }

    public static Long getDuration(File mediaFile, IAppContext appContext) {
        return appContext.getMediaPreprocessor().getMediaDuration(mediaFile, appContext);
    }

    public static String getSimpleFileName(String fileName) {
        // The greedy pattern removes everything up to the last slash or backslash, so
        // "fonts/sub/a.ttf" becomes "a.ttf" and a name ending in a separator becomes empty.
        return fileName.replaceAll(".*[\\\\/]", "");
    }

    private static boolean isInsideDir(File baseDir, String relativeName) throws IOException {
        // Canonical paths resolve ".." and links before the comparison is made.
        String basePath = baseDir.getCanonicalPath();
        String targetPath = new File(baseDir, relativeName).getCanonicalPath();

        // Adding the separator stops a sibling such as "sysfonts2" from matching. The base folder
        // itself does not count, so an empty relative name returns false.
        return targetPath.startsWith(basePath + File.separator);
    }

}
