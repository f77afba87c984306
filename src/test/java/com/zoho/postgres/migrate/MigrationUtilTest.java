package com.zoho.postgres.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationUtilTest {

    @Test
    void versionDifferenceDecidesTheKindOfMigration() {
        PGVersion v15_18 = new PGVersion("15.18");
        assertEquals(PGVersion.DiffType.MINOR, MigrationUtil.getVersionDiffTypeForUpgrade(new PGVersion("15.20"), v15_18));
        // The major number differs (9 against 15), so this is a MAJOR change.
        assertEquals(PGVersion.DiffType.MAJOR, MigrationUtil.getVersionDiffTypeForUpgrade(new PGVersion("15.2"), new PGVersion("9.6.24")));
        // Parts compare as numbers: 2 < 18. As strings, "15.2" would sort after "15.18".
        assertEquals(PGVersion.DiffType.LOWER, MigrationUtil.getVersionDiffTypeForUpgrade(new PGVersion("15.2"), v15_18), "15.2 is older than 15.18");
        assertEquals(PGVersion.DiffType.SAME, MigrationUtil.getVersionDiffTypeForUpgrade(new PGVersion("15.18"), v15_18));
        assertEquals(PGVersion.DiffType.INVALID, MigrationUtil.getVersionDiffTypeForUpgrade(v15_18, new PGVersion("")));
        // For a downgrade the roles are reversed. A backup newer than the installation counts as
        // LOWER.
        assertEquals(PGVersion.DiffType.LOWER, MigrationUtil.getVersionDiffTypeForDowngrade(new PGVersion("15.20"), v15_18), "a backup newer than the installation");
        assertEquals(PGVersion.DiffType.MINOR, MigrationUtil.getVersionDiffTypeForDowngrade(v15_18, new PGVersion("15.20")));
    }

    @Test
    void authenticationMethodIsTakenFromTheHostRecordsOfPgHba(@TempDir File pgHome) throws Exception {
        // With no pg_hba.conf there are no records, and scram-sha-256 is the default.
        assertEquals("scram-sha-256", MigrationUtil.getAlgorithm(MigrationUtil.getExistingConfFileRecords(pgHome)), "no pg_hba.conf");
        new File(pgHome, "data").mkdir();
        Files.writeString(new File(pgHome, "data/pg_hba.conf").toPath(),
                "# TYPE DATABASE USER ADDRESS METHOD\nlocal all all peer\n\nhost all all 127.0.0.1/32 md5\nhost all all ::1/128 md5\n");
        List<Properties> records = MigrationUtil.getExistingConfFileRecords(pgHome);
        // The comment line and the blank line are skipped, leaving three records. The local record
        // has no address column.
        assertEquals(3, records.size());
        assertNull(records.get(0).getProperty("address"));
        assertEquals("127.0.0.1/32", records.get(1).getProperty("address"));
        // The method comes from the host records (md5), not from the local record's peer.
        assertEquals("md5", MigrationUtil.getAlgorithm(records));
    }

    @Test
    void passwordsAreMaskedInLoggedProperties() {
        Properties params = new Properties();
        params.setProperty("url", "jdbc:postgresql://localhost:5432/appdb");
        params.setProperty("password", "apppass");
        params.setProperty("superuser_pass", "secret");
        Properties masked = MigrationUtil.maskSensitiveProperties(params);
        assertEquals("*****", masked.getProperty("password"));
        assertEquals("*****", masked.getProperty("superuser_pass"));
        assertEquals(params.getProperty("url"), masked.getProperty("url"));
        // Null in gives null out, not an exception.
        assertNull(MigrationUtil.maskSensitiveProperties(null));
    }
}
