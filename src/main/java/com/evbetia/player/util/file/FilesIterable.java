/*
 * Declares a closeable, iterable set of files, plus a shared provider that creates one set for a
 * directory and extension list.
 */
package com.evbetia.player.util.file;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public interface FilesIterable extends Closeable, Iterable<File>
{
    /**
     * Built once when the interface loads: the directory-stream provider if it can be constructed,
     * otherwise the list-based one.
     */
    DirectoryIterableProvider PROVIDER = DirectoryListProvider.createProvider("DirectoryStreamProvider");

    FilesIterable EMPTY = new FilesIterable()
    {

        @Override
        public void close() throws IOException
        {

        }

        @NotNull
        @Override
        public Iterator<File> iterator()
        {
            // Each call returns a fresh empty iterator, so EMPTY can be iterated any number of
            // times and closing it does nothing.
            Collection<File> empty = Collections.emptyList();
            return empty.iterator();
        }
    };

    interface DirectoryIterableProvider
    {
        FilesIterable newIterable(File directory, String[] extensions) throws IOException;
    }
}
