package com.zoho.postgres.archive;

import java.io.IOException;
import java.nio.file.Path;

/**
 * An archive binary utilization framework.
 */
public interface Archiver {

    /**
     * Extract the archive file specified by the path and extract it to the destinationDirectory.
     *
     * @param archive              The archive to be extracted.
     * @param destinationDirectory The destination directory to be extracted in.
     */
    void unzip(String archive, String destinationDirectory) throws IOException;


    /**
     * Sets the existing archiver binary path.
     * @param archiverBinaryPath The existing archiver binary path.
     */
    default void setArchiverBinaryPath(Path archiverBinaryPath) {
        // Implementations that find their binary another way inherit this no-op, so callers can
        // always set a path without checking the type.
        return;
    };
}
