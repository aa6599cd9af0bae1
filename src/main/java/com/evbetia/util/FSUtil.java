/*
 * Deletes file trees, measures how large a file becomes under raw deflate, and splits a UTF-8 text
 * file into numbered parts that stay under a byte limit. The size estimate streams the file
 * through a fixed buffer and the split reads it line by line, so neither holds the whole file in
 * memory. If writing fails, the split removes the parts it has already made.
 */
package com.evbetia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * File helpers for the report upload.
 */
public class FSUtil {

    /**
     * Deletes the files (directories with their content); missing files are skipped.
     */
    public static void deleteFiles(File... files) {
        for (File file : files) {
            deleteFile(file);
        }
    }

    public static void deleteFiles(Collection<File> files) {
        for (File file : files) {
            deleteFile(file);
        }
    }

    private static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children go first because File.delete() fails on a non-empty directory. listFiles()
        // returns null on an I/O error, and then only the directory itself is tried.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            deleteFiles(children);
        }
        file.delete();
    }

    /**
     * The size of the file's content after deflate compression (what a gzip stream adds for it,
     * without the gzip header).
     */
    public static long estimateZippedFileSize(File file) throws IOException {
        final long[] count = new long[1];
        // This sink counts the compressed bytes instead of storing them.
        OutputStream counter = new OutputStream() {
            @Override
            public void write(int b) {
                count[0]++;
            }

            @Override
            public void write(byte[] b, int off, int len) {
                count[0] += len;
            }
        };
        try (InputStream in = new FileInputStream(file);
             DeflaterOutputStream out = new DeflaterOutputStream(counter, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
            // finish() writes the deflater's buffered tail into the counter before the streams
            // close.
            out.finish();
        }
        return count[0];
    }

    /**
     * Splits a text file at line ends into parts of at most limit bytes each (a single longer line
     * gets a part of its own), written beside it as name_1.ext, name_2.ext, ...
     *
     * @param deleteSource delete the original file once it is split
     * @return the parts, in order
     */
    public static Iterator<File> splitTextFile(File file, int limit, boolean deleteSource) throws IOException {
        List<File> parts = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            Writer writer = null;
            long partSize = 0;
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
                    // A new part starts for the first line, or when this line would push the part
                    // past limit. With limit 10 and the lines "abcd", "efgh" and "ij" (5, 5 and 3
                    // bytes with the newline), part 1 gets 10 bytes and "ij" opens part 2. A line
                    // longer than limit still goes whole into the part it opens.
                    if (writer == null || (partSize + bytes.length > limit && partSize > 0)) {
                        if (writer != null) {
                            writer.close();
                        }
                        File part = new File(file.getParentFile(), partName(file.getName(), parts.size() + 1));
                        parts.add(part);
                        writer = new OutputStreamWriter(new FileOutputStream(part), StandardCharsets.UTF_8);
                        partSize = 0;
                    }
                    // readLine() strips "\n" or "\r\n", and every line is written back with "\n"
                    // only, so the parts of a CRLF file add up to less than the source.
                    writer.write(line);
                    writer.write('\n');
                    partSize += bytes.length;
                }
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        } catch (IOException e) {
            // On failure the parts written so far are removed and the source is kept.
            deleteFiles(parts);
            throw e;
        }
        if (deleteSource) {
            file.delete();
        }
        return parts.iterator();
    }

    private static String partName(String name, int index) {
        int dot = name.lastIndexOf('.');
        // A dot at index 0 does not count as an extension: "report.log" part 2 becomes
        // "report_2.log", while ".log" becomes ".log_2".
        return dot > 0 ? name.substring(0, dot) + "_" + index + name.substring(dot) : name + "_" + index;
    }
}
