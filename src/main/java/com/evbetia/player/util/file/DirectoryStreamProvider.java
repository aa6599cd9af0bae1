/*
 * Lists a directory's files through java.nio directory streams, filtered by a glob built from the
 * extensions, and adapts each Path to a File. The constructor probes the API once so that a
 * runtime failure shows up at construction, where createProvider catches it and falls back. Each
 * DirectoryStreamFileIterable holds an open stream that the caller must close.
 */
package com.evbetia.player.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

class DirectoryStreamProvider implements FilesIterable.DirectoryIterableProvider
{
    public DirectoryStreamProvider()
    {
        // probe that directory streams are available; runtime errors make the provider unusable
        try
        {
            // An IOException from this throwaway probe only means the path could not be opened,
            // which still shows the API runs. A RuntimeException is rethrown so that construction
            // fails.
            FilesIterable it = newIterable(new File(""), 
                                  new String[] { "ext" });
            
            if(it != null)
                it.close();
        }
        catch (IOException e) { /* it is ok */ }
        catch (RuntimeException e)
        {
            throw e;
        }
    }

    @Override
    public FilesIterable newIterable(File directory, String[] extensions) throws IOException
    {
        // Extensions {"mp3","wav"} give the glob "*.{mp3,wav}", which matches names ending in
        // either suffix.
        DirectoryStream<Path> dirStream =
                Files.newDirectoryStream(directory.toPath(), "*.{" + StringUtils.join(extensions, ",") + '}');

        return new DirectoryStreamFileIterable(dirStream);
    }

    public static class DirectoryStreamFileIterable implements FilesIterable
    {
        public final DirectoryStream<Path> directoryStream;

        public DirectoryStreamFileIterable(DirectoryStream<Path> directoryStream)
        {
            this.directoryStream = directoryStream;
        }

        @Override
        public void close() throws IOException
        {
            directoryStream.close();
        }

        @NotNull
        @Override
        public Iterator<File> iterator()
        {
            // DirectoryStream allows a single iterator, so a second call, or a call after close,
            // throws IllegalStateException.
            return new PathFileIterator(directoryStream.iterator());
        }
    }

    public static class PathFileIterator implements Iterator<File>
    {
        public final Iterator<Path> pathIt;

        public PathFileIterator(Iterator<Path> pathIt)
        {
            this.pathIt = pathIt;
        }

        @Override
        public File next()
        {
            return pathIt.next().toFile();
        }

        @Override
        public boolean hasNext()
        {
            return pathIt.hasNext();
        }
    }
}
