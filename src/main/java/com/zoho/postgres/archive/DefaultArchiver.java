package com.zoho.postgres.archive;

import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.postgres.migrate.MigrationUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the default implementation of {@link Archiver}. A generic and simple need for an
 * archive utilization. <p>
 * The unzip takes in archive file path and the destination directory to where the archive file
 * is to be extracted, and uses the 7zip binary given by {@link SevenZipUtils#get7zPath()}.
 */
public class DefaultArchiver implements Archiver {

    private static final Logger LOGGER = Logger.getLogger(DefaultArchiver.class.getName());

    /**
     * Extract the archive file specified by the path and extract it to the destinationDirectory.
     *
     * @param archive              The archive to be extracted.
     * @param destinationDirectory The destination directory to be extracted in.
     */
    @Override
    public void unzip(String archive, String destinationDirectory) throws IOException {
        // InterruptedException from the permission change or the 7zip run is rethrown as
        // IOException, so callers only handle the checked exception the Archiver contract
        // declares.
        try {
            //Changing 7z binary permission
            MigrationUtil.changePermissionOfFile(SevenZipUtils.get7zPath(), "755");
            File zipFile = new File(archive);
            LOGGER.log(Level.INFO, "Zip File to be extracted :: {0}, Exists :: {1}", new Object[]{archive, zipFile.exists()});
            LOGGER.log(Level.INFO, "Destination directory :: {0}", destinationDirectory);
            // Checked before extraction so a missing archive reports its absolute path instead of
            // a bare 7zip exit status.
            if (!zipFile.exists()) {
                throw new FileNotFoundException("Zip file not found. [" + zipFile.getAbsolutePath() + "]");
            }
            int value = SevenZipUtils.unZip(zipFile, new File(destinationDirectory), null, null); //No I18N
            LOGGER.log(Level.INFO, "Zip File [{0}] extracted with status [{1}]", new Object[]{archive, value});
            // Only exit status zero counts as success; any other value aborts with the archive
            // name and status in the message.
            if (value != 0) {
                throw new IOException("Extracting " + archive + " failed with status " + value);
            }
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
    }

}
