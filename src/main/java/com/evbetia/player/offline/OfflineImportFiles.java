/*
 * Lists the files in an import directory whose extension is a supported image, video, composite or
 * fonts-zip type. The list is ordered by ListFilenameComparator, and a directory that cannot be
 * listed yields an empty list.
 */
package com.evbetia.player.offline;

import com.evbetia.player.model.base.MediaType;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class OfflineImportFiles {
    public static final String screenPackExtension = "nvscr";
    /**
     * Both the "nvc" extension and the screen pack extension count as composite imports.
     */
    public static final Set<String> compositeExtensions = new HashSet<>(new ArrayList<>(Arrays.asList("nvc", OfflineImportFiles.screenPackExtension)));
    public static final Set<String> fontsZipExtensions = new HashSet<>(new ArrayList<>(Arrays.asList("zip")));

    public static List<File> getImportFiles(File importDirectory) throws IOException {
        final Set<String> supportedExt = new HashSet<>();
        supportedExt.addAll(MediaType.imageExt);
        supportedExt.addAll(MediaType.videoExt);
        supportedExt.addAll(compositeExtensions);
        supportedExt.addAll(fontsZipExtensions);

        File[] files = importDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.exists()) {
                    // Extensions are lowercased before lookup, so "JPG" and "jpg" match alike; a
                    // name without an extension gives an empty string.
                    String name = FilenameUtils.getExtension(pathname.getName()).toLowerCase();

                    return supportedExt.contains(name);
                }

                return false;
            }
        });

        // listFiles returns null when the path is not a readable directory, which becomes an empty
        // result.
        if (files == null) {
            files = new File[0];
        }

        // The fixed-size list still sorts in place, but callers cannot add to it or remove from
        // it.
        List<File> result = Arrays.asList(files);
        Collections.sort(result, new ListFilenameComparator());

        return result;
    }
}
