/*
 * Static file helpers: bulk deletion by extension with optional recursion, name pattern or age
 * cutoff; gzip compression through a temporary file; extension checks and safe-name generation;
 * and UTF-16 to UTF-8 conversion that picks the byte order from the first two bytes. The bulk
 * deletions ignore per-file results, while safeDelete reports them.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.file.FilesIterable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class FileUtil {
    public static void deleteAllFiles(File folder, String[] extensions) {
        deleteFiles(folder, extensions, true);
    }

    public static void deleteFiles(File folder, String[] extensions, boolean recursive) {
        // Per commons-io, null extensions match every file; the result of each delete is ignored.
        Iterator<File> fileIt = FileUtils.iterateFiles(folder, extensions, recursive);
        while (fileIt.hasNext()) {
            File f = fileIt.next();
            f.delete();
        }
    }

    public static void deleteFiles(File folder, String[] extensions, Pattern namePattern) {
        Iterator<File> fileIt = FileUtils.iterateFiles(folder, extensions, false);
        while (fileIt.hasNext()) {
            File f = fileIt.next();
            // The pattern must match the whole file name, and only the top folder is scanned.
            if (namePattern.matcher(f.getName()).matches())
                f.delete();
        }
    }

    public static void deleteFiles(File folder, String[] extensions, boolean recursive, long olderThanBeforeInMilliseconds) {
        Iterator<File> fileIt = FileUtils.iterateFiles(folder, extensions, recursive);
        while (fileIt.hasNext()) {
            File f = fileIt.next();
            // The cutoff is an absolute epoch time in milliseconds, not an age.
            if (f.lastModified() < olderThanBeforeInMilliseconds)
                f.delete();
        }
    }

    public static boolean safeDelete(File file) {
        try {
            // True only when delete reported success and the file is then gone; any Throwable,
            // such as a SecurityException, gives false.
            if (file.delete() && !file.exists()) {
                return true;
            }
            return false;
        } catch (Throwable  e) {
            return false;
        }
    }

    public static File compressFile(File file) {
       return compressFile(file, true, null, true);
    }

    public static File compressFile(File file, boolean deleteNonCompressed, File compressedFolder, boolean replaceIfExist) {
        File zipFile;
        if (compressedFolder == null) {
            compressedFolder = file.getParentFile();
            if (compressedFolder == null)
                compressedFolder = new File("");
        }
        // Output goes to '<name>.gz.tmp' first and is renamed to '<name>.gz' only after a full
        // write, so a failed run leaves no partial file under the final name.
        zipFile = new File(compressedFolder, file.getName() + ".gz.tmp");
        File existingFile = new File(compressedFolder, file.getName() + ".gz");
        // With replaceIfExist false, an empty '.gz' next to a non-empty source is still rewritten.
        if (!replaceIfExist && existingFile.exists()) {
            // Returns the existing ".gz" itself when it has content, or when the source is
            // empty.
            if (existingFile.length() > 0 || file.length() == 0)
                return existingFile;
        }

        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(zipFile), 2048);
             GZIPOutputStream gzipOut = new GZIPOutputStream(out)) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file), 2048)) {
                byte buf[] = new byte[1024];
                int rd = in.read(buf);
                while (rd > 0) {
                    gzipOut.write(buf, 0, rd);
                    rd = in.read(buf);
                }
            }
        } catch (Exception e) {
            AppContext.logger().debug(FileUtil.class, "error writing zip file", e);
            zipFile.delete();
            // On failure the uncompressed source comes back, so callers can compare the result
            // with the input to detect it.
            return file;
        }
        File renFile = new File(compressedFolder, file.getName() + ".gz");
        zipFile.renameTo(renFile);
        if (deleteNonCompressed)
            file.delete();
        return renFile;
    }

    public static boolean hasExtension(File file, String extension) {
        return file != null ? hasExtension(file.getName(), extension) : false;
    }

    public static boolean hasExtension(String fileName, String extension) {
        return fileName != null && extension != null ? FilenameUtils.getExtension(fileName).toLowerCase(Locale.ENGLISH).equals(extension.toLowerCase(Locale.ENGLISH)) : false;
    }

    public static String getExtension(String name) {
        return StringUtils.lowerCase(FilenameUtils.getExtension(name), Locale.ROOT);
    }

    public static String generateFileSafeName(String name) {
        String ext = FileUtil.getExtension(name);
        if (!ext.isEmpty()) {
            // Strips the dot and extension, then cleans the extension by the same rules; 'My
            // file?.TXT' splits into 'My file?' and 'txt'.
            name = name.substring(0, name.length() - ext.length() - 1);
            ext = FileUtil.generateFileSafeName(ext);
        }

        // long names keep their tail, made unique by a hash of the whole name
        if (name.length() > 64)
            name = name.substring(name.length() - 32) + "_" + Strings.md5(name);

        StringBuilder strBuf = new StringBuilder();
        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            // Letters of any script, digits, '_', '$' and '-' pass through; other characters
            // become their hex code with no separator, so '?' becomes '3f' and 'My file?.TXT' ends
            // as 'My file3f.txt'.
            if (Character.isJavaIdentifierPart(c) || c == '-' || c == ' ') {
                if (c == ' ') {
                    // Leading spaces are dropped and runs of spaces shrink to one.
                    if (strBuf.length() > 0 && strBuf.charAt(strBuf.length() - 1) != ' ')
                        strBuf.append(c);
                    continue;
                }
                strBuf.append(c);
            } else
                strBuf.append(Integer.toHexString(c));
        }

        if (!ext.isEmpty()) {
            strBuf.append('.');
            strBuf.append(ext);
        }

        return strBuf.toString();
    }

    public static FilesIterable iterateFiles(File root, String[] extensions) throws IOException {
        return FilesIterable.PROVIDER.newIterable(root, extensions);
    }

    /**
     * Reads until the buffer is full or the stream ends and returns the count; an empty stream
     * returns -1. For a 2-byte buffer over a 1-byte stream the first read gives 1, the next gives
     * -1, and 1 is returned.
     */
    public static int readBuf(InputStream is, byte bytes[]) throws IOException {
        int rd = is.read(bytes);
        int offset = rd;
        while (rd >= 0 && offset < bytes.length) {
            rd = is.read(bytes, offset, bytes.length - offset);
            if (rd > 0)
                offset += rd;
        }
        return offset;
    }

    public static boolean isLittleEndianUtf16(File utfFile) throws IOException {
        try (InputStream is = new FileInputStream(utfFile)) {
            byte buf[] = new byte[2];
            // Files shorter than two bytes count as little-endian.
            if (FileUtil.readBuf(is, buf) < 2)
                return true;
            if (buf[0] == (byte) 0xfe && buf[1] == (byte) 0xff)
                return false;
            // Only the big-endian byte order mark, or a zero first byte with a non-zero second as
            // in 'A' stored big-endian, yields false; anything else, including no mark, counts as
            // little-endian.
            return buf[0] != (byte) 0x00 || buf[1] == (byte) 0x00;
        }
    }

    public static File utf16ToUtf8(File src, File dst, boolean deleteSource) throws IOException {
        String encoding;
        // 'UTF-16' reads a byte order mark itself and defaults to big-endian without one.
        if (FileUtil.isLittleEndianUtf16(src))
            encoding = "UTF-16LE";
        else
            encoding = "UTF-16";
        try (Reader in = new InputStreamReader(new FileInputStream(src), encoding);
                Writer out = new OutputStreamWriter(new FileOutputStream(dst), "UTF-8")) {
            IOUtils.copy(in, out);
        }
        // The source is deleted only after the copy finished without an exception.
        if (deleteSource)
            FileUtil.safeDelete(src);
        return dst;
    }
}
