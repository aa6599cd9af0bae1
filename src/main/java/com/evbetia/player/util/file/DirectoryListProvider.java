/*
 * Supplies a directory's files through Commons IO's non-recursive, extension-filtered iterator. It
 * also builds the provider named by a class in this package and falls back to this list-based one
 * when that class cannot be loaded or constructed. The FileIterable it returns hands out its
 * iterator once, and close only blocks further requests.
 */
package com.evbetia.player.util.file;

import com.evbetia.player.app.conf.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

class DirectoryListProvider implements FilesIterable.DirectoryIterableProvider
{
    public DirectoryListProvider()
    {
    }

    @Override
    public FilesIterable newIterable(File directory, String[] extensions) throws IOException
    {
        // false keeps the listing to the directory itself, so subdirectories are not descended.
        return new FileIterable(FileUtils.iterateFiles(directory, extensions, false));
    }

    public static FilesIterable.DirectoryIterableProvider createProvider(String name)
    {
        try
        {
            // For "DirectoryStreamProvider" this resolves to that class in the same package,
            // created through its no-argument constructor.
            return (FilesIterable.DirectoryIterableProvider)
                    Class.forName(FilesIterable.class.getPackage().getName() + '.' + name).newInstance();
        }
        catch (Throwable e)
        {
            // Catching Throwable covers missing classes, linkage errors and anything the
            // candidate's constructor throws, and all of them end in this fallback.
            AppContext.logger().debug(DirectoryListProvider.class, "using list file iterator");
            return new DirectoryListProvider();
        }
    }

    public static class FileIterable implements FilesIterable
    {
        public final Iterator<File> fileIt;
        public boolean wasRequested = false;

        public FileIterable(Iterator<File> fileIt)
        {
            this.fileIt = fileIt;
        }

        @Override
        public void close() throws IOException
        {
            wasRequested = true;
        }

        @NotNull
        @Override
        public Iterator<File> iterator()
        {
            // The iterable is single use: a second call, or a call after close, throws because
            // both set wasRequested.
            if (wasRequested)
                throw new IllegalStateException("iterator already requested or iterable was closed");

            wasRequested = true;
            return fileIt;
        }

    }
}
