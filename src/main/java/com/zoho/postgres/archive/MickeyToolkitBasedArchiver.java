package com.zoho.postgres.archive;

import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipExtract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the implementation of {@link Archiver}. A generic
 * 7zip utilization for archive extraction. <p>
 * The unzip takes in archive file path and the destination directory to where the archive file
 * is to be extracted and uses {@link SevenZipArchiver} to perform that.
 */
public class MickeyToolkitBasedArchiver implements Archiver {

    private static final Logger LOGGER = Logger.getLogger(MickeyToolkitBasedArchiver.class.getName());
    /**
     * Null until setArchiverBinaryPath or the first unzip fills it; a value filled by unzip is
     * kept for later calls on this instance.
     */
    private Path archiverBinaryPath = null;

    /**
     * Extract the archive file specified by the path and extract it to the destinationDirectory.
     *
     * @param archive              The archive to be extracted.
     * @param destinationDirectory The destination directory to be extracted in.
     */
    @Override
    public void unzip(String archive, String destinationDirectory) throws IOException {
        File zipFile = new File(archive);
        LOGGER.log(Level.INFO, "Zip File to be extracted :: {0}, Exists :: {1}", new Object[]{archive, zipFile.exists()});
        LOGGER.log(Level.INFO, "Destination directory :: {0}", destinationDirectory);
        if (!zipFile.exists()) {
            throw new FileNotFoundException("Zip file not found. [" + zipFile.getAbsolutePath() + "]");
        }

        // Falls back to the SevenZipUtils 7zip path when no binary was set; the fallback is
        // stored, so the warning appears only once per instance unless the path is reset to null.
        if (Objects.isNull(this.archiverBinaryPath)) {
            LOGGER.log(Level.WARNING, "Archiver binary location is not set, hence setting it to :: {0}", SevenZipUtils.get7zPath());
            this.archiverBinaryPath = Paths.get(SevenZipUtils.get7zPath());
        }

        LOGGER.log(Level.INFO, "Archiver binary location :: {0}", this.archiverBinaryPath);

        // The binary is handed over as an absolute path, resolved against the current working
        // directory at this point.
        SevenZipArchiver archiverSevenZip = SevenZip.archiverBinary(this.archiverBinaryPath.toAbsolutePath());

        try {
            SevenZipExtract.Builder extract = SevenZip.extractBuilder().archiveFile(new File(archive).toPath()).destination(new File(destinationDirectory).toPath());
            archiverSevenZip.extract(extract.build());
            LOGGER.log(Level.INFO, "Zip File [{0}] extracted", new Object[]{archive});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to extract zip file [" + archive + "]", e);
            throw new IOException(e);
        }
    }

    /**
     * Sets the existing archiver binary path.
     *
     * @param archiverBinaryPath The existing archiver binary path.
     */
    @Override
    public void setArchiverBinaryPath(Path archiverBinaryPath) {
        // Null is accepted; the next unzip then falls back to the default 7zip path.
        this.archiverBinaryPath = archiverBinaryPath;
    }
}
