package com.evbetia.player.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.ContentCacheManager;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.app.conf.IPlayerInfo;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.model.update.UpdateThreadManager;
import com.evbetia.player.platform.IPlatform;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Generates debug information zip
 */
public class DebugInfoUtil {
    /**
     * A callback for activities with the zip file
     */
    public interface ZipCallback {
        /**
         * Action to perform with the zip file
         * @param zip debug information zip
         * @throws Exception
         */
        void act(File zip) throws Exception;
    }

    /**
     * Filled by Gson from the upload response JSON, so the field names must match the response
     * keys.
     */
    public static class BugReportData {
        public String id;
        public String link;
        /**
         * Session cookies the report was sent with, so a later send can reuse them (not in the JSON).
         */
        public transient String cookies;

        public String getId() {
            return id;
        }

        public String getLink() {
            return link;
        }
    }

    /**
     * Runs at class load, so AppContext must already be set up before this class is first used.
     */
    public static final ObjectLogger logger = new ObjectLogger(
        AppContext.getInstance().getLogger(), DebugInfoUtil.class.getName());
    /**
     * Pretty printing keeps the JSON files in the zip readable by hand.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static final String LOGIN_PAGE = "/api/auth/in";

    /**
     * These limits apply only to cache content files, not to logs, monitor files or meta files.
     */
    public static final long MAXIMUM_CACHE_FILE_SIZE = 10 * 1024 * 1024;
    public static final long MAXIMUM_CACHE_TOTAL_SIZE = 50 * 1024 * 1024;

    public static final List<String> ALLOWED_SUFFIXES;
    static {
        List<String> list = new ArrayList<>(Arrays.asList(ContentCacheManager.META_SUFFIXES));
        // Partial and temporary download files are left out of the zip. List.remove drops only the
        // first match and does nothing if the suffix is absent.
        list.remove(".part");
        list.remove(".tmp");
        ALLOWED_SUFFIXES = Collections.unmodifiableList(list);
    }

    /**
     * @return system info
     * @param view
     */
    public static Map<String, Object> info(IView view) {
        IAppContext appContext = AppContext.getInstance();
        IPlatform platform = Platform.INSTANCE;

        Map<String, Object> result = new LinkedHashMap<>();

        IPlayerInfo playerInfo = appContext.getPlayerInfo();
        IHardwareInfo hardwareInfo = platform.getHardwareInfo();
        Runtime runtime = Runtime.getRuntime();

        result.put("reportTime", Strings.formatFullDate(new Date()));
        result.put("playerName", playerInfo.getPlayerName());
        result.put("playerId", playerInfo.getPlayerId());
        result.put("playerVersion", playerInfo.getPlayerVersion());
        // player type
        result.put("playerType", playerInfo.getPlayerType());
        result.put("playerBrand", playerInfo.getPlayerBrand());

        result.put("osName", playerInfo.getOsName());
        result.put("osVersion", playerInfo.getOsVersion());
        result.put("deviceName", playerInfo.getDeviceName());

        result.put("cpuCount", playerInfo.getCpuCount());

        // addresses
        result.put("addressInfo", playerInfo.getAddressInfo());
        result.put("macAddress", NetworkUtil.instance().getLocalIpAddress().second);

        // misc OS parameters
        result.put("miscOsParams", hardwareInfo.getMiscParameters(view));

        // total and free memory
        result.put("totalMemory", Strings.formatByteSize(hardwareInfo.getTotalMemory()));
        result.put("freeMemory", Strings.formatByteSize(hardwareInfo.getFreeMemory()));

        // total and free heap
        result.put("totalHeap", Strings.formatByteSize(runtime.totalMemory()));
        result.put("freeHeap", Strings.formatByteSize(runtime.freeMemory()));

        // free and total disk space
        File storageDirectory = appContext.getStorageDirectory();
        result.put("diskTotalSpace", Strings.formatByteSize(storageDirectory.getTotalSpace()));
        result.put("diskFreeSpace", Strings.formatByteSize(storageDirectory.getFreeSpace()));
        result.put("storageDirectory", storageDirectory.getAbsolutePath());

        // preferences and configuration
        IEnvConf envConf = appContext.getSharedStore().getEnvConf();
        result.put("preferences", envConf.getPreferences().getAll());
        result.put("configuration", envConf.getConfiguration().getAll());

        // the /reports directory contents info
        result.put("reportsDirData", reportsInfo());

        // system info
        result.put("systemInfo", playerInfo.getSystemInfo());

        result.put("webViewInfo", playerInfo.getWebViewInfo());

        // The glInfo key is left out entirely when no GL info is available.
        if (playerInfo.getGlInfo() != null) {
            Map<String,String> glInfo = new HashMap<>();
            glInfo.put("glVersion", playerInfo.getGlInfo().getGlVersion());
            glInfo.put("glVendor", playerInfo.getGlInfo().getGlVendor());
            glInfo.put("glRenderer", playerInfo.getGlInfo().getGlRenderer());
            glInfo.put("glExtensions", playerInfo.getGlInfo().getGlExtensions());
            result.put("glInfo", glInfo);
        }
        return result;
    }

    /**
     * @return info about the contents of the reports directory
     */
    public static Map<String, Object> reportsInfo() {
        IAppContext appContext = AppContext.getInstance();
        Map<String, Object> reportsInfo = new LinkedHashMap<>();

        File reportDir = new File(appContext.getStorageDirectory(), "reports");
        // When the directory had to be created, fileCount is 0. When creating it fails, the map is
        // empty and has no fileCount key.
        if (!reportDir.isDirectory()) {
            // re-create the dir just in case
            if (!reportDir.mkdir()) {
                return reportsInfo;
            }
        }

        // With null extensions all files are listed recursively. Directories themselves are not
        // returned.
        Collection<File> reportFiles = FileUtils.listFiles(reportDir, null, true);
        reportsInfo.put("fileCount", reportFiles.size());
        // latest/earliest file modification
        if (!reportFiles.isEmpty()) {
            // The sentinels are always replaced because the list is non-empty. Values are raw
            // epoch milliseconds, not formatted like the other dates.
            long earliestModification = Long.MAX_VALUE;
            long latestModification = Long.MIN_VALUE;
            for (File reportFile : reportFiles) {
                if (reportFile.lastModified() < earliestModification) {
                    earliestModification = reportFile.lastModified();
                }
                if (reportFile.lastModified() > latestModification) {
                    latestModification = reportFile.lastModified();
                }
            }
            reportsInfo.put("earliestModification", earliestModification);
            reportsInfo.put("latestModification", latestModification);
        }

        return reportsInfo;
    }

    /**
     * @return info about cache files (.accessed)
     */
    public static List<Map<String, Object>> cacheFilesInfo() {
        IAppContext appContext = AppContext.getInstance();

        List<Map<String, Object>> cacheFilesInfo = new ArrayList<>();

        // for each cache file compute its path, accessed date and file size
        File cacheStorage = appContext.getCacheManager().getContentCacheDir();
        for (File accessedFile : FileUtils.listFiles(cacheStorage, new String[] { "accessed" }, true)) {
            // Strips only a trailing ".accessed", so "x.js.accessed" maps to "x.js".
            String name = accessedFile.getName().replaceAll("\\.accessed$", "");
            File cacheFile = new File(accessedFile.getParentFile(), name);
            // Meta files whose cache file is gone or is a directory are not reported.
            if (!cacheFile.isFile()) {
                continue;
            }

            Map<String, Object> props = new LinkedHashMap<>();
            // path
            props.put("name", cacheFile.toString().substring(cacheStorage.toString().length() + 1).
                            replace('\\', '/'));
            // accessed
            props.put("accessed", Strings.formatFullDate(new Date(accessedFile.lastModified())));
            // modified
            props.put("modified", Strings.formatFullDate(new Date(cacheFile.lastModified())));
            // size
            props.put("size", Strings.formatByteSize(cacheFile.length()));
            cacheFilesInfo.add(props);
        }

        return cacheFilesInfo;
    }

    /**
     * @return thread stack traces
     */
    public static List<Map<String, Object>> stackTracesInfo() {
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();

        List<Map<String, Object>> stackTracesInfo = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> stackTrace : stackTraces.entrySet()) {
            Map<String, Object> threadInfo = new LinkedHashMap<>();

            Thread thread = stackTrace.getKey();
            threadInfo.put("name", thread.getName());
            threadInfo.put("state", thread.getState());

            List<String> trace = new ArrayList<>();
            for (StackTraceElement traceElement : stackTrace.getValue()) {
                String level = traceElement.getClassName() + "::" + traceElement.getMethodName();
                // Line numbers of zero or below mean the line is unknown or the frame is native,
                // so they are left out.
                if (traceElement.getLineNumber() > 0) {
                    level += " (line " + traceElement.getLineNumber() + ")";
                }
                trace.add(level);
            }

            // Threads with no frames get no stackTrace key at all.
            if (!trace.isEmpty()) {
                threadInfo.put("stackTrace", trace);
            }

            stackTracesInfo.add(threadInfo);
        }

        return stackTracesInfo;
    }

    /**
     * @param dir base directory
     * @param file file
     * @return file path inside dir
     */
    public static String getPathInDir(File dir, File file) {
        // Assumes file lies under dir. The +1 skips the separator, and backslashes become '/' so
        // zip paths are portable. For example, dir /s/log and file /s/log/a/b.txt give "a/b.txt".
        return file.getAbsolutePath().substring(dir.getAbsolutePath().length() + 1).
                        replace('\\', '/');
    }

    /**
     * @param file file
     * @param outputStream output stream to write the contents of the file to
     * @throws IOException
     */
    public static void writeFileToOutputStream(File file, OutputStream outputStream) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            IOUtils.copy(is, outputStream);
        }
    }

    /**
     * Adds a file to the zip
     * @param file file
     * @param outputStream the zip output stream
     * @param zipPath path to the file in zip
     * @param filesInZip a set of file paths in zip
     * @throws IOException
     */
    public static void writeFileToZip(File file, ZipOutputStream outputStream, String zipPath,
            Set<String> filesInZip) throws IOException {
        // ZipOutputStream rejects a second entry with the same name, so a path already in the set
        // is skipped instead of failing the whole zip. The first file written under a path wins.
        if (!filesInZip.add(zipPath)) {
            logger.debug("the file is already added to the zip: " + zipPath);
            return;
        }

        ZipEntry zipEntry = new ZipEntry(zipPath);
        zipEntry.setTime(file.lastModified());
        zipEntry.setSize(file.length());
        outputStream.putNextEntry(zipEntry);

        writeFileToOutputStream(file, outputStream);

        outputStream.closeEntry();
    }

    /**
     * Adds a JSON file to the zip with the JSON created from the specified object
     * @param object object to create JSON from
     * @param outputStream the zip output stream
     * @param zipPath path to the file in zip
     * @throws IOException
     */
    public static void writeJsonToZip(Object object, ZipOutputStream outputStream,
            String zipPath) throws IOException {
        // The whole JSON is built in memory and written as one entry.
        byte[] json = GSON.toJson(object).getBytes(Strings.UTF8);
        ZipEntry zipEntry = new ZipEntry(zipPath);
        zipEntry.setSize(json.length);
        outputStream.putNextEntry(zipEntry);
        outputStream.write(json);

        outputStream.closeEntry();
    }

    public static void getDebugInfoZip(final IView view, final ZipCallback callback) {
        // A single-thread executor runs one task, and the shutdown below lets that task finish
        // before the thread exits. This method returns at once, and the callback runs on the
        // background thread.
        ExecutorService zipCreatorService = Executors.newSingleThreadExecutor(
                UpdateThreadManager.createThreadFactory("getDebugInfoZip",
                5
        ));
        // create the zip in a background thread
        zipCreatorService.submit(new Runnable() {
            @Override
            public void run() {
                IAppContext appContext = AppContext.getInstance();
                appContext.getLogger().info(this, "creating debug report");
                Platform.UI.showScreenNotification(view, "creating debug info zip, please wait...");

                try {
                    // name of the root directory inside the zip
                    String zipDir = Strings.getFileNameFromLabel(appContext.getPlayerInfo().
                            getPlayerName(), 25, true) + "_";
                    // "hh" is the 12-hour clock with no AM/PM marker. The player-name prefix ends
                    // in "_" and the pattern starts with "_", so the two are joined by a double
                    // underscore.
                    zipDir += FastDateFormat.getInstance("_dd_MM_yy__hh_mm_ss").format(System.
                            currentTimeMillis()) + "/";

                    // The temp file is handed to the callback and is not deleted here. It also
                    // stays on disk if a later step throws.
                    File zip = File.createTempFile("debugInfo", ".zip");
                    try (OutputStream fOut = new FileOutputStream(zip)) {
                        try (ZipOutputStream zipOut = new ZipOutputStream(fOut)) {

                            // all files already added to the zip
                            Set<String> filesInZip = new HashSet<>();

                            // 1. info.json - JSON system info file
                            writeJsonToZip(info(view), zipOut, zipDir + "info.json");

                            // 2. cacheFilesInfo.json
                            writeJsonToZip(cacheFilesInfo(), zipOut, zipDir + "cacheFilesInfo.json");

                            // 3. stackTracesInfo.json
                            writeJsonToZip(stackTracesInfo(), zipOut,
                                            zipDir + "stackTracesInfo.json");

                            // take and add a screenshot of the view
                            zipOut.putNextEntry(new ZipEntry(zipDir + "screenshot.png"));
                            // The screenshot is streamed straight into the open entry. It is not
                            // recorded in filesInZip.
                            Platform.INSTANCE.getHardwareInfo().writeScreenshot(view, zipOut);
                            zipOut.closeEntry();

                            // 4. all files in the /log directory
                            listFilesToZip(new File(appContext.getStorageDirectory(), "log"),
                                    zipOut, zipDir, "logs/", filesInZip);

                            // 5. all files in the /monitor/info directory
                            listFilesToZip(new File(appContext.getStorageDirectory(), "monitor/info"),
                                    zipOut, zipDir, "monitor/", filesInZip);

                            // 6. cache meta files and the cache files except images, videos and large files
                            List<FileInfo> filesInfo = new ArrayList<>();
                            File cacheStorage = appContext.getCacheManager().getContentCacheDir();
                            for (File accessedFile : FileUtils.listFiles(cacheStorage, new String[] { "accessed" }, true)) {
                                String name = accessedFile.getName().replaceAll("\\.accessed$", "");
                                File cacheFile = new File(accessedFile.getParentFile(), name);

                                FileInfo fileInfo = new FileInfo(cacheFile, cacheFile.getAbsolutePath());
                                fileInfo.setAccessFile(accessedFile);
                                fileInfo.setAccessedTimestamp(accessedFile.lastModified());

                                // Same rule as cacheFilesInfo: only existing, non-directory cache
                                // files are candidates.
                                if (cacheFile.exists() && !cacheFile.isDirectory()) {
                                    filesInfo.add(fileInfo);
                                }
                            }

                            // sort the files by the accessed timestamp in descending order
                            Collections.sort(filesInfo, new Comparator<FileInfo>() {
                                @Override
                                public int compare(FileInfo f1, FileInfo f2) {
                                    // Newest access first, so the most recently used files get the
                                    // size budget before older ones.
                                    return Long.compare(f2.getAccessedTimestamp(), f1.getAccessedTimestamp());
                                }
                            });

                            long totalSize = 0;
                            for (FileInfo file : filesInfo) {
                                String relativePath = getPathInDir(cacheStorage, file.getFile());

                                // Meta files are written before the media and size checks and do
                                // not count toward totalSize. Skipped images, videos and large
                                // files still have their meta files in the zip.
                                for (String suffix : ALLOWED_SUFFIXES) {
                                    File metaFile = new File(file.getFile().getParentFile(),
                                            file.getFile().getName() + suffix);
                                    if (!metaFile.isFile()) {
                                        continue;
                                    }

                                    writeFileToZip(metaFile, zipOut,
                                            zipDir + "cache/" + relativePath + suffix, filesInZip);
                                }

                                String ext = file.extension;
                                if (MediaType.isImageFileExtension(ext) ||
                                                MediaType.isVideoFileExtension(ext)) {
                                    // skip images and videos
                                    continue;
                                }
                                long fileSize = file.getFile().length();
                                // Strictly greater, so a file of exactly 10 MiB is still included.
                                if (fileSize > MAXIMUM_CACHE_FILE_SIZE) {
                                    // skip large files
                                    continue;
                                }

                                // The file that crosses the budget is counted and not written, and
                                // the loop then stops for all older files, even smaller ones. For
                                // example, 48 MiB written plus a 3 MiB file gives 51 MiB, which is
                                // over 50 MiB, so nothing after it is added. Their meta files are
                                // skipped too.
                                totalSize += fileSize;
                                if (totalSize > MAXIMUM_CACHE_TOTAL_SIZE) {
                                    break;
                                }

                                writeFileToZip(file.getFile(), zipOut, zipDir +
                                        "cache/" + relativePath, filesInZip);
                            }
                        }
                    }

                    callback.act(zip);
                } catch (Throwable e) {
                    logger.error("failed to create debug info zip", e);
                    Platform.UI.showScreenNotification(view, "failed to create debug info zip: " + e.getMessage());
                }
            }
        });
        zipCreatorService.shutdown();
    }

    /**
     * Adds all files from a directory to the zip
     * @param dir the directory to add files from
     * @param zipOut zip output stream
     * @param zipDir the name of the root directory in the zip file
     * @param zipSubDir directory inside zip directory to add the files to in zip
     * @param filesInZip a set of file paths in zip
     * @throws IOException
     */
    public static void listFilesToZip(File dir, ZipOutputStream zipOut, String zipDir,
            String zipSubDir, Set<String> filesInZip) throws IOException {
        listFilesToZip(dir, zipOut, zipDir, zipSubDir, filesInZip, null, true);
    }

    /**
     * Adds all files from a directory and its subdirectories to the zip
     * @param dir the directory to add files from
     * @param zipOut zip output stream
     * @param zipDir the name of the root directory in the zip file
     * @param zipSubDir directory inside zip directory to add the files to in zip
     * @param filesInZip a set of file paths in zip
     * @param ext file extension filter (not applied)
     * @param recursive subdirectory search flag (not applied, subdirectories are always included)
     * @throws IOException
     */
    public static void listFilesToZip(File dir, ZipOutputStream zipOut, String zipDir,
            String zipSubDir, Set<String> filesInZip, String ext, boolean recursive) throws IOException {
        // A missing directory adds nothing and is not an error.
        if (!dir.exists()) {
            return;
        }

        Collection<File> files = FileUtils.listFiles(dir, null, true);
        for (File file : files) {
            String relativePath = getPathInDir(dir, file);
            writeFileToZip(file, zipOut, zipDir + zipSubDir + relativePath, filesInZip);
        }
    }

    /**
     * Logs in to the bug report service with the given login and password and uploads the info zip.
     * The bug report url prefix is taken from the application context.
     * @param login login
     * @param password password
     * @param zip info zip file
     * @param description user-provided bug information
     * @return bug report data
     * @throws IOException
     */
    public static BugReportData loginAndUploadZip(String login, String password,
                                                  File zip, String description)
            throws MalformedURLException, IOException
    {
        IAppContext appContext = AppContext.getInstance();
        
        // request with login and password
        String loginUrl = appContext.getBugReportUrl() + LOGIN_PAGE;

        // the values are JSON-encoded so that quotes and backslashes are escaped
        byte[] loginJson = String.format("{\"username\": %s, \"password\": %s}",
            GSON.toJson(login), GSON.toJson(password)).getBytes(Strings.UTF8);

        HttpURLConnection connection = Http.openConnection(new URL(loginUrl));
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Content-Length", "" + loginJson.length);
        connection.setDoOutput(true);
        connection.getOutputStream().write(loginJson);

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String response;
            // The error stream is null when the server sends no body.
            if (connection.getErrorStream() == null) {
                response = "<empty>";
            } else {
                response = IOUtils.toString(connection.getErrorStream(), Strings.UTF8);
            }
            // The message carries the response body and all response headers, and it is both
            // logged and thrown.
            String message = "login request response code is not " + HttpURLConnection.HTTP_OK +
                ": " + connection.getResponseCode() + " " +
                connection.getResponseMessage() + "\n" +
                "response text: " + response +
                getConnectionDebugLog(connection);
            logger.error(message);
            throw new RuntimeException(message);
        }

        // get cookies, of form "key=value;path=/\r\n"
        List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
        StringBuilder cookies = new StringBuilder();
        // Only the name=value part of each cookie is kept, joined by ';'. For example,
        // "a=1;path=/" and "b=2;HttpOnly" become "a=1;b=2".
        for (String setCookie : setCookies) {
            if (cookies.length() != 0) {
                cookies.append(';');
            }
            // the first entry in the cookie is the actual key=value, ignore the rest
            cookies.append(setCookie.replaceAll(";.*", ""));
        }

        return uploadZip(zip, cookies.toString(), description);
    }

    public static BugReportData uploadZip(File zip, String cookies, String description)
            throws MalformedURLException, IOException
    {
        IAppContext appContext = AppContext.getInstance();

        // the second request with the zip in multipart/form-data
        String address = appContext.getBugReportUrl() + "/bugreport/submit" +
            "?description=" + URLEncoder.encode(description, "UTF-8");
        HttpURLConnection connection = Http.openConnection(new URL(address));

        // A random 20-character alphanumeric boundary makes it unlikely to appear inside the zip
        // bytes.
        final String boundary = RandomStringUtils.randomAlphanumeric(20);

        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Cookie", cookies);

        OutputStream output = connection.getOutputStream();
        // PrintWriter autoflush only fires on println, so the part headers must be flushed by hand
        // before raw zip bytes go to the same stream. Otherwise headers still buffered in the
        // writer would end up after the zip content.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, Strings.UTF8), true)) {
            // web form posts zip file with field name "binaryFile" (depends on implementation)
            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"debugInfo.zip\"\r\n");
            writer.append("Content-Type: application/zip\r\n");
            writer.append("Content-Transfer-Encoding: binary\r\n\r\n");
            writer.flush();

            // copy content of the zip to the output stream
            FileUtils.copyFile(zip, output);
            // Push the zip bytes out before the writer appends the trailing CRLF, so the closing
            // boundary follows the file data in order.
            output.flush();

            // Multipart needs a CRLF between the part body and the next boundary line. The closing
            // boundary is the boundary with "--" on both sides.
            writer.append("\r\n");
            // 'closing boundary'
            writer.append("--").append(boundary).append("--").flush();
        }

        // Reading the response code only after the body stream has been closed by the try block.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException("failed to upload zip: " +
                connection.getResponseCode() + " " + connection.getResponseMessage() +
                getConnectionDebugLog(connection));
        }

        try (InputStream input = connection.getInputStream()) {
            // Fields absent from the response JSON stay null in BugReportData.
            BugReportData data = GSON.fromJson(IOUtils.toString(input, Strings.UTF8), BugReportData.class);
            if (data != null) {
                data.cookies = cookies;
            }
            return data;
        }
    }

    /**
     * @param connection connection
     * @return string with connection data to be logged.
     */
    public static String getConnectionDebugLog(HttpURLConnection connection) {
        StringBuilder headers = new StringBuilder();
        for (String key : connection.getHeaderFields().keySet()) {
            // HttpURLConnection reports the status line under a null key, so that key is skipped
            // here.
            if (key == null) {
                continue;
            }
            headers.append("\n");
            headers.append(key);
            headers.append(" : ");
            // Values are printed as a list, e.g. "[a=1; path=/]".
            headers.append(connection.getHeaderFields().get(key));
        }
        return "\nFor request " + connection.getRequestMethod() + " :" + connection.getURL().toString() +
                "\n Headers: " + headers.toString();
    }
}
