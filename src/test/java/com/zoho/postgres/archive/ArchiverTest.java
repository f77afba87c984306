package com.zoho.postgres.archive;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.postgres.migrate.PostgresLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiverTest
{
    @TempDir
    File work;

    @Test
    void bothArchiversExtractTheNewBuildAndABrokenArchiveFails() throws Exception
    {
        // Run only for its side effect: layout.sh writes build.7z into the work folder.
        PostgresLayout.create(work, PostgresLayout.SYSTEM_BIN, PostgresLayout.SYSTEM_BIN);
        String build = new File(work, "build.7z").getPath();

        new DefaultArchiver().unzip(build, new File(work, "default").getPath());
        // The executable bit has to survive extraction, or the extracted server could not be
        // started.
        assertTrue(new File(work, "default/pgsql/bin/postgres").canExecute());
        new MickeyToolkitBasedArchiver().unzip(build, new File(work, "toolkit").getPath());
        assertTrue(new File(work, "toolkit/pgsql/bin/pg_dump").canExecute());

        File broken = new File(work, "broken.7z");
        // Six bytes that are no complete archive. Both archivers must report this as an
        // IOException rather than extract partially.
        Files.write(broken.toPath(), new byte[] {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0, 0});
        assertThrows(IOException.class, () -> new DefaultArchiver().unzip(broken.getPath(), new File(work, "broken").getPath()));
        assertThrows(IOException.class, () -> new MickeyToolkitBasedArchiver().unzip(broken.getPath(), new File(work, "broken").getPath()));
        // A missing archive fails the same way.
        assertThrows(IOException.class, () -> new DefaultArchiver().unzip(new File(work, "missing.7z").getPath(), work.getPath()));
    }
}
