package com.zoho.postgres.migrate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.apache.commons.io.file.PathUtils;

/**
 * Deletes files and directory trees; a failure comes as an {@link UncheckedIOException}.
 */
public final class DeleteUtil {

    private DeleteUtil() {
    }

    /** Deletes the file or the directory with all it holds; a path that does not exist is left alone. */
    public static void delete(Path path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            PathUtils.delete(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
