/*
 * Records the progress and outcome of a migration in one shared instance held in a static field
 * and returned by getStatus. Most setters, along with the state, startTime and endTime fields, are
 * package-private, so only code in this package updates them, while the failure reason and
 * sanity-failed tables can be set from anywhere. Lists start as immutable empty lists, and setters
 * store the given list without copying it. Both DB statuses start as UNKNOWN.
 */
package com.zoho.postgres.migrate;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class MigrationStatus {
    /**
     * Shared instance returned by getStatus, created when the class is initialised.
     */
    static MigrationStatus status = new MigrationStatus();
    MigrationState state = MigrationState.INITIALIZED;
    private DBStatus preMigrationDBStatus = DBStatus.UNKNOWN;
    private DBStatus postMigrationDBStatus = DBStatus.UNKNOWN;

    private File oldDBLocation;
    private File newDBExtractedLocation;
    private List<String> tables = Collections.emptyList();
    private List<String> skipTables = Collections.emptyList();
    private PGVersion oldVersion;
    private PGVersion newVersion;
    /**
     * Start and end times stay 0 until they are set.
     */
    long startTime;
    long endTime;
    private List<String> sanityFailedTables = Collections.emptyList();
    /**
     * Null while no failure has been recorded.
     */
    private Throwable failureReason;

    MigrationStatus() {
    }

    public MigrationState getState() {
        return state;
    }

    void setState(MigrationState state) {
        this.state = state;
    }

    void setPreMigrationDBStatus(DBStatus status) {
        this.preMigrationDBStatus = status;
    }

    void setPostMigrationDBStatus(DBStatus status) {
        this.postMigrationDBStatus = status;
    }

    void setSkipTables(List<String> skipTables) {
        this.skipTables = skipTables;
    }

    void setOldDBLocation(File oldDBLocation) {
        this.oldDBLocation = oldDBLocation;
    }

    void setNewDBExtractedLocation(File newDBExtractedLocation) {
        this.newDBExtractedLocation = newDBExtractedLocation;
    }

    void setTables(List<String> tables) {
        this.tables = tables;
    }

    void setOldVersion(PGVersion oldVersion) {
        this.oldVersion = oldVersion;
    }

    void setNewVersion(PGVersion newVersion) {
        this.newVersion = newVersion;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setFailureReason(Throwable failureReason) {
        this.failureReason = failureReason;
    }

    public DBStatus getPreMigrationDBStatus() {
        return preMigrationDBStatus;
    }

    public DBStatus getPostMigrationDBStatus() {
        return postMigrationDBStatus;
    }

    public static MigrationStatus getStatus() {
        return MigrationStatus.status;
    }

    public List<String> getSkipTables() {
        return skipTables;
    }

    public File getOldDBLocation() {
        return this.oldDBLocation;
    }

    public File getNewDBExtractedLocation() {
        return this.newDBExtractedLocation;
    }

    public List<String> getTables() {
        return this.tables;
    }

    public PGVersion getOldVersion()
    {
        return this.oldVersion;
    }

    public PGVersion getNewVersion()
    {
        return this.newVersion;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setSanityFailedTables(List<String> sanityFailedTables) {
        this.sanityFailedTables = sanityFailedTables;
    }

    public List<String> getSanityFailedTables() {
        return sanityFailedTables;
    }

    public Throwable getFailureReason() {
        return failureReason;
    }
}
