/*
 * Only names are compared, never folders.
 */
package com.evbetia.player.offline;

import java.io.File;
import java.util.Comparator;

/** Orders import files by file name (case-insensitive), which is their play order. */
class ListFilenameComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        int result = a.getName().compareToIgnoreCase(b.getName());
        // Names equal apart from case are ordered case-sensitively, so "a.mp4" and "A.mp4" always
        // keep a fixed order.
        return result != 0 ? result : a.getName().compareTo(b.getName());
    }
}
