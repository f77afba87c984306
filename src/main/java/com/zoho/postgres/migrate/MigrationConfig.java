/*
 * Holds the settings for one PostgreSQL migration run. A nested Builder collects the caller's
 * choices with defaults, and build() passes the Builder itself to MigrationConfig, which keeps a
 * reference to it and reads most values through it rather than copying them. The constructor
 * resolves the archiver, skip-table handler and sanity tester. When no instance was given, it
 * loads classes by name through the thread context class loader and stores the results back into
 * the Builder. Values known only during the run, such as the versions, database home, server home
 * and source adapter, are set later through setters, some of which accept only one call. Getters
 * hand out the Builder's own lists and objects, so changes to them are shared.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.zoho.postgres.archive.Archiver;
import com.zoho.postgres.archive.DefaultArchiver;
import com.zoho.postgres.exception.ConfigurationException;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MigrationNotifier;
import com.zoho.postgres.password.DefaultPasswordProvider;
import com.zoho.postgres.password.PasswordProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MigrationConfig
{
    /**
     * Kept by reference, and handlers created here or loaded lazily are written back into it, so a
     * second build() from the same Builder reuses those instances.
     */
    private final Builder builder;
    /**
     * Private copy of the source connection properties, which setSrcDbAdapter later extends with
     * the parts split from its URL.
     */
    private final Properties srcDbParams;

    private File dbHome;
    private PGVersion oldVersion;
    private PGVersion newVersion;
    private String serverHome;
    /**
     * Null until setUpgradeType is called, because nothing in this class derives it from the two
     * versions.
     */
    private PGVersion.DiffType versionDiffType;

    public MigrationConfig(Builder builder) throws ConfigurationException
    {
        this.builder = builder;
        // Cloned so that merging URL parts in setSrcDbAdapter leaves the caller's Properties
        // untouched; a null srcDbParams fails here with NullPointerException.
        srcDbParams = (Properties) builder.srcDbParams.clone();
        // Each init step throws ConfigurationException when a named class can't be found or
        // instantiated, so a bad class name fails build() rather than the migration itself.
        this.initArchiver(builder.archiverClass);
        this.initSkipTableHandler(builder.skipTableHandlerClass);
        this.initSanityTester(builder.sanityTesterClass);
    }

    public Properties getSrcDbParams()
    {
        return srcDbParams;
    }

    public PGVersion getOldVersion()
    {
        return oldVersion;
    }

    public boolean isReuseDataDir()
    {
        return builder.reuseDataDir;
    }

    public boolean isInitializeNonPG()
    {
        return builder.initializeNonPG;
    }

    public PGVersion.DiffType getVersionDiffType()
    {
        return versionDiffType;
    }

    public String getMigrationHandlerClass()
    {
        return builder.migrationHandlerClass;
    }

    public Properties getOptionalProperties()
    {
        // When no properties were set, a fresh empty Properties is returned on each call, so
        // entries written to it are not kept; once set, the caller's own object is returned.
        if (builder.optionalProperties == null)
        {
            return new Properties();
        }
        return builder.optionalProperties;
    }

    /**
     * Null until setSrcDbAdapter has been called.
     */
    public DBAdapter getSrcDbAdapter()
    {
        return srcDbAdapter;
    }

    public String getBackupLocation()
    {
        return builder.backupLocation;
    }

    public File getDbHome()
    {
        return dbHome;
    }

    public int getMoveDirectoryRetries()
    {
        return builder.moveDirectoryRetries;
    }

    public String getServerHome()
    {
        return serverHome;
    }

    public PGVersion getNewVersion()
    {
        return newVersion;
    }

    public MigrationType getMigrationType()
    {
        return builder.migrationType;
    }

    public MigrationNotifier getMigrationNotifier()
    {
        return builder.migrationNotifier;
    }

    public String getBuildLocation()
    {
        return builder.buildLocation;
    }

    public List<String> getTablesToSkipData()
    {
        // Both skip lists default to an immutable empty list, so callers can't add to them unless
        // a list of their own was set.
        return builder.tablesToSkipData;
    }

    public List<String> getTablesToSkipSchema()
    {
        return builder.tablesToSkipSchema;
    }

    public boolean isSSLDisabled()
    {
        return builder.disableSSL;
    }



    public PGMigrate getMigrationHandler() throws MigrationFailureException
    {
        // An instance given to the Builder wins over a class name, and a loaded instance is cached
        // in the Builder so later calls return the same object.
        if (builder.migrationHandler != null)
        {
            return builder.migrationHandler;
        }
        if (builder.migrationHandlerClass != null)
        {
            try
            {
                // The class needs an accessible no-argument constructor; a class that doesn't
                // implement PGMigrate fails the cast with ClassCastException, which is not
                // wrapped.
                builder.migrationHandler = (PGMigrate) Thread.currentThread().getContextClassLoader().loadClass(builder.migrationHandlerClass).newInstance();
                return builder.migrationHandler;
            }
            catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
            {
                throw new MigrationFailureException(e.getMessage(), e);
            }
        }
        // Reached when neither an instance nor a class name was configured.
        return null;
    }

    public List<PGMigrate> getFallbackMigrationHandlers()
    {
        return builder.fallbackMigrationHandlers;
    }

    public List<DBHandler> getOldDBHandlers()
    {
        return builder.oldDBHandlers;
    }

    public List<DBHandler> getNewDBHandlers()
    {
        return builder.newDBHandlers;
    }

    public Archiver getArchiver()
    {
        return builder.archiver;
    }

    private void initArchiver(String archiverClass) throws ConfigurationException
    {
        // An explicit Archiver instance takes precedence; archiverClass defaults to
        // DefaultArchiver's name, so with no changes the default is loaded reflectively here.
        if (archiverClass != null && builder.archiver == null)
        {
            try
            {
                builder.archiver = (Archiver) Thread.currentThread().getContextClassLoader().loadClass(archiverClass).newInstance();
            }
            catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
            {
                throw new ConfigurationException(e.getMessage(), e);
            }
        }
        // Reached when archiverClass was set to null and no instance was given, so getArchiver
        // returns a non-null value right after construction.
        if (builder.archiver == null)
        {
            builder.archiver = new DefaultArchiver();
        }
    }

    public PasswordProvider getPasswordProvider()
    {
        return builder.passwordProvider;
    }

    public SkipTableHandler getSkipTableHandler()
    {
        return builder.skipTableHandler;
    }

    public SchemaProvider getSchemaProvider()
    {
        if(builder.schemaProvider == null) {
            // Default used when none was set: a provider that, for any connection, returns a new
            // set holding only the "public" schema; it is stored so later calls return the same
            // provider.
            builder.schemaProvider = (connection) -> new HashSet<>(Arrays.asList("public"));
        }
        return builder.schemaProvider;
    }
    
    public int getJobCount() {
        return builder.jobCount;
    }

    private void initSkipTableHandler(String skipTableHandlerClass) throws ConfigurationException
    {
        // Unlike the archiver and sanity tester, there is no default here, so getSkipTableHandler
        // returns null when neither a class nor an instance was set.
        if (skipTableHandlerClass != null && builder.skipTableHandler == null)
        {
            try
            {
                builder.skipTableHandler = (SkipTableHandler) Thread.currentThread().getContextClassLoader().loadClass(skipTableHandlerClass).newInstance();
            }
            catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
            {
                throw new ConfigurationException(e.getMessage(), e);
            }
        }
    }

    public PostgreSQLSanity getSanityTester() {
        return builder.sanityTester;
    }

    private void initSanityTester(String sanityTesterClass) throws ConfigurationException
    {
        if (sanityTesterClass != null && builder.sanityTester == null)
        {
            try
            {
                builder.sanityTester = (PostgreSQLSanity) Thread.currentThread().getContextClassLoader().loadClass(sanityTesterClass).newInstance();
            }
            catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
            {
                throw new ConfigurationException(e.getMessage(), e);
            }
        }
        // Fallback so getSanityTester returns a tester after construction even when no class or
        // instance was configured.
        if (builder.sanityTester == null)
        {
            builder.sanityTester = new DefaultSanityTester();
        }
    }

    public void setUpgradeType(PGVersion.DiffType versionDiffType)
    {
        this.versionDiffType = versionDiffType;
    }

    public void setMigrationHandlerClass(String migrationHandlerClass)
    {
        // Accepted only while no class name exists, and it has no effect on getMigrationHandler
        // once a handler instance was given or loaded, since the instance is checked first.
        if (builder.migrationHandlerClass != null)
        {
            throw new IllegalArgumentException("Migration Handler cannot be changed after initialization");
        }
        builder.migrationHandlerClass = migrationHandlerClass;
    }

    public void setServerHome(String serverHome) throws IOException
    {
        if (this.serverHome != null)
        {
            throw new IllegalArgumentException("Server Home cannot be initialized again");
        }
        if (serverHome == null)
        {
            throw new IllegalArgumentException("Server Home value cannot be null");
        }
        // Stored in canonical form, which resolves relative parts and links and can throw
        // IOException; isAccessible compares against this value.
        this.serverHome = new File(serverHome).getCanonicalPath();
    }
    private DBAdapter srcDbAdapter;

    public void setSrcDbAdapter(DBAdapter srcDbAdapter)
    {
        if (this.srcDbAdapter != null)
        {
            throw new IllegalArgumentException("Source DBAdapter cannot be initialized again");
        }
        if (srcDbAdapter == null)
        {
            throw new IllegalArgumentException("Source DBAdapter value cannot be null");
        }
        if (!(srcDbAdapter instanceof PostgresDBAdapter))
        {
            throw new IllegalArgumentException("Source DBAdapter can be of type PostgresDBAdapter or its extended classes");
        }
        this.srcDbAdapter=srcDbAdapter;
        // Needs a "url" entry in the source parameters; the entries returned by splitConnectionURL
        // are merged into the private copy and replace any existing keys of the same name.
        srcDbParams.putAll(srcDbAdapter.splitConnectionURL(getSrcDbParams().getProperty("url")));
    }

    public void setNewVersion(PGVersion newVersion)
    {
        this.newVersion = newVersion;
    }

    public void setOldVersion(PGVersion oldVersion)
    {
        this.oldVersion = oldVersion;
    }

    public void setDbHome(File dbHome)
    {
        this.dbHome = dbHome;
    }

    public boolean isAccessible() {
        // A plain substring test on the path strings, so it matches anywhere in the path, and both
        // dbHome and serverHome must be set first or it throws NullPointerException; for example,
        // serverHome /opt/app and dbHome /opt/app/pgsql/data give true.
        return this.dbHome.getAbsolutePath().contains(this.serverHome);
    }

    public boolean logSummary() {
       return this.builder.logSummary;
    }
    public boolean testSanity() {return this.builder.testSanity;}

    public PGVersion getMinimumVersion() {
        if(builder.minimumVersion != null) {
            // Parsed anew on each call, so an invalid minimum version string fails here rather
            // than in build().
            return new PGVersion(builder.minimumVersion);
        }
        return null;
    }

    public String getConfigurations(){
        // Returns the Builder's description, in which the source and optional properties pass
        // through MigrationUtil.maskSensitiveProperties.
        return builder.toString();
    }

    public boolean isIgnoreOldDBShutdownState() {
        return builder.ignoreOldDBShutdownState;
    }
    
    public ArrayList<Configuration> getModifiedConfigurations() {
        // Returns the Builder's list itself, not a copy.
        return builder.modifiedConfigurationList;
    }

    public Function<Configuration, String> getConfigurationHandler() {
        return builder.configurationHandler;
    }

    public BiConsumer<MigrationConfig, Path> getPrivilegeHandler() {
        return builder.privilegeHandler;
    }


    /**
     * Collects settings with defaults; each setter returns the Builder for chaining, and most do
     * no validation, leaving checks to build() and the MigrationConfig constructor.
     */
    public static class Builder
    {
        private final Properties srcDbParams;

        private boolean ignoreOldDBShutdownState;
        private boolean reuseDataDir;
        private boolean initializeNonPG;
        private String backupLocation;
        /**
         * Default retry count returned by getMoveDirectoryRetries when no other value is set.
         */
        private int moveDirectoryRetries = 10;
        private String minimumVersion;
        private MigrationNotifier migrationNotifier;
        private String buildLocation;
        private String migrationHandlerClass;
        private PGMigrate migrationHandler;
        /**
         * Fallback handlers are kept in the order they were added.
         */
        private List<PGMigrate> fallbackMigrationHandlers = new ArrayList<>();
        private Properties optionalProperties;
        private List<String> tablesToSkipData = Collections.emptyList();
        private List<String> tablesToSkipSchema = Collections.emptyList();
        private String skipTableHandlerClass;
        private String sanityTesterClass;
        private PasswordProvider passwordProvider = new DefaultPasswordProvider();
        private MigrationType migrationType = MigrationType.UPGRADE;
        /**
         * Default class name, so an archiver is loaded reflectively unless setArchiver or
         * setArchiverClass changes it.
         */
        private String archiverClass = DefaultArchiver.class.getName();
        private boolean logSummary = true;
        private final ArrayList<DBHandler> oldDBHandlers = new ArrayList<>();
        private final ArrayList<DBHandler> newDBHandlers = new ArrayList<>();
        private boolean testSanity = true;
        private ArrayList<Configuration> modifiedConfigurationList = new ArrayList<>();
        private Function<Configuration, String> configurationHandler = null;
        /**
         * Starts as a no-op so that addPrivilegeHandler always has a consumer to chain onto.
         */
        private BiConsumer<MigrationConfig, Path> privilegeHandler = (migrationConfig, path) -> {};

        private Archiver archiver;
        private SkipTableHandler skipTableHandler;
        private PostgreSQLSanity sanityTester;
        private SchemaProvider schemaProvider;
        private boolean disableSSL = false;
        /**
         * Value returned by getJobCount when setJobCount is not called.
         */
        private int jobCount = 20;

        public MigrationConfig.Builder setMinimumVersion(String version) {
            this.minimumVersion = version;
            return this;
        }

        public MigrationConfig.Builder reuseDataDir(boolean reuseDataDir)
        {
            this.reuseDataDir = reuseDataDir;
            return this;
        }

        public MigrationConfig.Builder ignoreOldDBShutDownState(boolean ignoreOldDBShutdownState)
        {
            this.ignoreOldDBShutdownState = ignoreOldDBShutdownState;
            return this;
        }

        public MigrationConfig.Builder setInitializeNonPG(boolean initializeNonPG)
        {
            this.initializeNonPG = initializeNonPG;
            return this;
        }

        public MigrationConfig.Builder setBackupLocation(String backupLocation)
        {
            this.backupLocation = backupLocation;
            return this;
        }

        public MigrationConfig.Builder setMoveDirectoryRetries(int moveDirectoryRetries)
        {
            this.moveDirectoryRetries = moveDirectoryRetries;
            return this;
        }

        public MigrationConfig.Builder setMigrationNotifier(MigrationNotifier migrationNotifier)
        {
            this.migrationNotifier = migrationNotifier;
            return this;
        }

        public MigrationConfig.Builder setBuildLocation(String buildLocation)
        {
            this.buildLocation = buildLocation;
            return this;
        }

        /**
         * Stores only the class name; loading happens lazily in getMigrationHandler.
         */
        public MigrationConfig.Builder setMigrationHandler(String migrationHandler)
        {
            this.migrationHandlerClass = migrationHandler;
            return this;
        }

        /**
         * An instance set here is preferred over any class name.
         */
        public MigrationConfig.Builder setMigrationHandler(PGMigrate migrationHandler)
        {
            this.migrationHandler = migrationHandler;
            return this;
        }

        public MigrationConfig.Builder addFallbackMigrationHandler(PGMigrate fallbackMigrationHandler)
        {
            this.fallbackMigrationHandlers.add(fallbackMigrationHandler);
            return this;
        }
        
        public MigrationConfig.Builder setJobCount(int jobCount) {
            this.jobCount = jobCount;
            return this;
        }

        public MigrationConfig.Builder setOptionalProperties(Properties optionalProperties)
        {
            this.optionalProperties = optionalProperties;
            return this;
        }

        public MigrationConfig.Builder setTablesToSkipData(List<String> tablesToSkipData)
        {
            this.tablesToSkipData = tablesToSkipData;
            return this;
        }

        public MigrationConfig.Builder setTablesToSkipSchema(List<String> tablesToSkipSchema)
        {
            this.tablesToSkipSchema = tablesToSkipSchema;
            return this;
        }

        public MigrationConfig.Builder setSkipTableHandler(String skipTableHandler)
        {
            this.skipTableHandlerClass = skipTableHandler;
            return this;
        }

        public MigrationConfig.Builder setSanityTester(String sanityTester)
        {
            this.sanityTesterClass = sanityTester;
            return this;
        }

        public MigrationConfig.Builder setSkipTableHandler(SkipTableHandler skipTableHandler)
        {
            this.skipTableHandler = skipTableHandler;
            return this;
        }

        public MigrationConfig.Builder setSchemaProvider(SchemaProvider schemaProvider)
        {
            this.schemaProvider = schemaProvider;
            return this;
        }

        public MigrationConfig.Builder setSanityTester(PostgreSQLSanity sanityTester)
        {
            this.sanityTester = sanityTester;
            return this;
        }

        public MigrationConfig.Builder setPasswordProvider(PasswordProvider passwordProvider)
        {
            // Rejected here so the Builder's default provider can't be replaced by null.
            if (passwordProvider == null)
            {
                throw new IllegalArgumentException("PasswordProvider cannot be null");
            }
            this.passwordProvider = passwordProvider;
            return this;
        }

        public MigrationConfig.Builder setMigrationType(MigrationType migrationType)
        {
            this.migrationType = migrationType;
            return this;
        }

        public MigrationConfig.Builder setArchiverClass(String archiverClass)
        {
            this.archiverClass = archiverClass;
            return this;
        }

        public MigrationConfig.Builder setArchiver(Archiver archiver)
        {
            this.archiver = archiver;
            return this;
        }

        public MigrationConfig.Builder setLogSummary(boolean logSummary)
        {
            this.logSummary = logSummary;
            return this;
        }

        public MigrationConfig.Builder addOldDBHandler(DBHandler oldDBHandlerClass)
        {
            this.oldDBHandlers.add(oldDBHandlerClass);
            return this;
        }

        public MigrationConfig.Builder addNewDBHandler(DBHandler newDBHandlerClass)
        {
            this.newDBHandlers.add(newDBHandlerClass);
            return this;
        }

        public MigrationConfig.Builder setTestSanity(boolean testSanity) {
            this.testSanity = testSanity;
            return this;
        }

        public MigrationConfig.Builder setModifiedConfigurations(ArrayList<Configuration> modifiedConfigurationList) {
            this.modifiedConfigurationList = modifiedConfigurationList;
            return this;
        }

        public MigrationConfig.Builder setConfigurationHandler(Function<Configuration, String> configurationHandler) {
            this.configurationHandler = configurationHandler;
            return this;
        }

        public MigrationConfig.Builder addPrivilegeHandler(BiConsumer<MigrationConfig, Path> privilegeHandler) {
            // Handlers run in the order they were added, after the initial no-op, and
            // BiConsumer.andThen throws NullPointerException for a null handler.
            this.privilegeHandler = this.privilegeHandler.andThen(privilegeHandler);
            return this;
        }

        public MigrationConfig.Builder setDisableSSL(boolean disableSSL) {
            this.disableSSL = disableSSL;
            return this;
        }

        public MigrationConfig build() throws ConfigurationException
        {
            // migrationType can be set to null through setMigrationType, so it is checked before
            // construction.
            if (this.migrationType == null)
            {
                throw new UnsupportedOperationException("Migration Type is not initialized");
            }
            if (this.passwordProvider == null)
            {
                throw new IllegalArgumentException("PasswordProvider cannot be null");
            }
            return new MigrationConfig(this);
        }

        /**
         * The Properties reference is kept as it is; MigrationConfig clones it at build time.
         */
        public Builder(Properties srcDbParams)
        {
            this.srcDbParams = srcDbParams;
        }

        @Override
        public String toString() {
            // Handler lists are shown by class name only, and migrationHandler shows the instance,
            // which is null while only a class name was given and not yet loaded.
            return "srcDbParams=" + MigrationUtil.maskSensitiveProperties(srcDbParams) +
                    "\n reuseDataDir=" + reuseDataDir +
                    "\n ignoreOldDBShutdownState=" + ignoreOldDBShutdownState +
                    "\n initializeNonPG=" + initializeNonPG +
                    "\n backupLocation='" + backupLocation + '\'' +
                    "\n moveDirectoryRetries=" + moveDirectoryRetries +
                    "\n minimumVersion=" + minimumVersion +
                    "\n migrationNotifier=" + migrationNotifier +
                    "\n buildLocation='" + buildLocation + '\'' +
                    "\n migrationHandler='" + migrationHandler + '\'' +
                    "\n fallbackMigrationHandlers='" + fallbackMigrationHandlers.stream().map(fbHandler -> fbHandler.getClass().getName()).collect(Collectors.joining(",")) + '\'' +
                    "\n schemaProvider='" + schemaProvider + '\'' +
                    "\n jobCount=" + jobCount + '\'' +
                    "\n disableSSL=" + disableSSL + '\'' +
                    "\n optionalProperties=" + MigrationUtil.maskSensitiveProperties(optionalProperties) +
                    "\n tablesToSkipData=" + tablesToSkipData +
                    "\n tablesToSkipSchema=" + tablesToSkipSchema +
                    "\n skipTableHandler='" + skipTableHandler + '\'' +
                    "\n sanityTester='" + sanityTester + '\'' +
                    "\n passwordProvider='" + passwordProvider + '\'' +
                    "\n migrationType=" + migrationType +
                    "\n archiverClass='" + archiverClass + '\'' +
                    "\n oldDBHandlerClasses='" + oldDBHandlers.stream().map(dbHandler -> dbHandler.getClass().getName()).collect(Collectors.joining(",")) + '\'' +
                    "\n newDBHandlerClasses='" + newDBHandlers.stream().map(dbHandler -> dbHandler.getClass().getName()).collect(Collectors.joining(",")) + '\'' +
                    "\n testSanity='" + testSanity + '\'' +
                    "\n logSummary=" + logSummary +
                    '}';
        }
    }





}
