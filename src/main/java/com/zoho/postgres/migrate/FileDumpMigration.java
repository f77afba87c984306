/*
 * Moves a PostgreSQL database in stages, passing schema work to the inherited handler and doing
 * the data stage itself, one table at a time. handleMigration sets the order: roles and
 * privileges, pre-data schema, table data, post-data constraints and indexes, then post-data
 * privileges. For the data stage, each table becomes a DataMigrator task on a
 * ParallelProcessExecutor. Each task copies its table from the source into a UTF-8 text file, then
 * from that file into the destination. If any task throws or returns false, the whole stage fails.
 */
package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.process.ParallelProcessExecutor;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class FileDumpMigration extends DumpMigration{

	
	private static final Logger LOGGER = Logger.getLogger(FileDumpMigration.class.getName());

	protected static class PGFileMigrationHandler extends PG14MigrationHandler {

		@Override
		public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
			// Progress notices go out before each stage, and post-data runs only after every
			// table's rows are in place.
			dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
			List<String> tableList = MigrationStatus.getStatus().getTables();
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
			migrateSection(migrationConfig, scriptDir, Section.PRE_DATA,  srcDbParams, destDbParams, null, null, true, null);
		
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data");
			// The table list from MigrationStatus must not be null, because migrateSection throws
			// for a null list in the data stage.
			migrateSection(migrationConfig, scriptDir, Section.DATA,  srcDbParams, destDbParams, tableList, null, true, null);

			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
			migrateSection(migrationConfig, scriptDir, Section.POST_DATA,  srcDbParams, destDbParams, null, null, true, null);
			dumpPostDataPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
			return true;
		}

		@Override
		protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section,Properties srcDbParams, Properties destDbParams, List<String> sortedTableList, List<String> excludeTableList, boolean excludeCatalog, String database) throws Exception {
			// Only the data stage is overridden, and every other section keeps the parent's
			// behaviour.
			if(section != Section.DATA) {
				super.migrateSection(migrationConfig, scriptDir, section, srcDbParams, destDbParams, sortedTableList, excludeTableList, excludeCatalog, database);
				return;
			}
			// Any leftover .sql file for this section is removed, since data here moves through
			// per-table .txt files instead.
			Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
			if(dataFile.toFile().exists()) {
				DeleteUtil.delete(dataFile);
			}
			if(sortedTableList == null) {
				throw new IllegalStateException("Table list cannot be null");
			}
			// The worker count is capped by the source's optional "maxsize" property, so a job
			// count of 8 with maxsize 5 gives 5 workers. A non-numeric maxsize throws
			// NumberFormatException.
			int jobCount = migrationConfig.getJobCount();
			String connectionMaxSize = srcDbParams.getProperty("maxsize");
			if(connectionMaxSize != null) {
				int maxSize = Integer.parseInt(connectionMaxSize);
				if(jobCount > maxSize) {
					jobCount = maxSize;
				}
			}

			LOGGER.log(Level.INFO, "Number of tables to migrate {0} " , sortedTableList.size());
			LOGGER.log(Level.INFO, "Number of jobs {0} " , jobCount);
			ParallelProcessExecutor executorPool = new ParallelProcessExecutor(jobCount);
			try {
				List<Future<Boolean>> migrationTasks = new ArrayList<>();
				for(String table : sortedTableList) {
					LOGGER.log(Level.INFO, "Queueing data migration for the table {0}",  table);
					// Each table uses its own file, scriptDir/<table>.txt, so parallel tasks never
					// share a file.
					Future<Boolean> migrationTask = (Future<Boolean>) executorPool.submitTaskForWorker(new DataMigrator(srcDbParams, destDbParams, table, scriptDir.getAbsolutePath() + File.separator + table + ".txt"));
					migrationTasks.add(migrationTask);
				}
				//wait
				executorPool.waitForTaskCompletion();
				// A task that throws fails here through get(), and a false result fails through
				// the explicit check.
				for(Future<Boolean> migrationTask : migrationTasks) {
					Boolean migrated = migrationTask.get();
					if(!migrated) {
						throw new MigrationFailureException("Migration task failed");
					}
				}
			}
			catch(Exception e) {
				// Any failure interrupts the remaining work and is rewrapped as one
				// MigrationFailureException.
				executorPool.interruptPool(e);
				throw new MigrationFailureException("Migration failed", e);
			}
			finally {
				// The pool is closed on success and on failure.
				executorPool.close();
			}
		}
	}
	
	@Override
	protected String getDataMigrationClass(MigrationConfig migrationConfig) {
		return PGFileMigrationHandler.class.getName();
	}
	static class DataMigrator implements Callable<Boolean>{
		Properties srcDbParams;
		Properties destDbParams;
		String tableName;
		String fileLocation;
		/**
		 * Three retries after the first try allow up to four attempts per table, one second apart.
		 */
		int retryCount = 3;
		public DataMigrator(Properties srcDbParams, Properties destDbParams, String tableName, String fileLocation) {
			this.srcDbParams = srcDbParams;
			this.destDbParams = destDbParams;
			this.tableName = tableName;
			this.fileLocation = fileLocation;
		}

		@Override
		public Boolean call() throws Exception {
			long start = System.currentTimeMillis();
			LOGGER.log(Level.INFO, "Invoking data migration for table {0}",  tableName);
			boolean isMigrated = migrate();
			int trialCount = 0;
			while(trialCount < retryCount  &&  ! isMigrated) {
				LOGGER.log(Level.INFO, "Retrying data migration for table {0}", tableName);
				Thread.sleep(1000);
				isMigrated = migrate();
				trialCount++;
			}
			if (! isMigrated) {
				// Throwing instead of returning false makes the caller's Future.get() fail with
				// this message.
				throw new MigrationFailureException("All attempts to migrate table " + tableName + " has been exhausted");
			}
			long timeTaken = System.currentTimeMillis() - start;
			LOGGER.log(Level.INFO, "Migrated {0} in {1} ms", new Object[]{tableName, timeTaken});
			return isMigrated;
		}

		private boolean migrate() throws Exception {
			Path dataFile  = new File(fileLocation).toPath();
			// Each attempt opens fresh source and destination connections and closes them when the
			// attempt ends.
			try (Connection sourceConnection = DriverManager.getConnection(srcDbParams.getProperty("url"),srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));)
			{
				try (Connection destConnection = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"));){
					long sourceCount = 0, destCount = 0;
					// With autocommit off, the truncate and the copy commit together, and a
					// rollback also undoes the truncate.
					destConnection.setAutoCommit(false);
					CopyManager sourceCopyManager = new CopyManager((BaseConnection)sourceConnection);
					CopyManager destCopyManager = new CopyManager((BaseConnection)destConnection);
					LOGGER.log(Level.INFO, "Migrating {0}",  tableName);
					String resolvedTableName = resolveTableName(tableName);
					try(OutputStreamWriter fWriter = new OutputStreamWriter(Files.newOutputStream(dataFile), StandardCharsets.UTF_8)) {
						// copyOut returns the number of rows written, which is later compared with
						// the number loaded.
						sourceCount = sourceCopyManager.copyOut("COPY "+resolvedTableName+" TO STDOUT;", fWriter);
					}
					try(InputStreamReader freader = new InputStreamReader(Files.newInputStream(dataFile), StandardCharsets.UTF_8)) {

						try(Statement truncateStmt = destConnection.createStatement()){
							// Truncating first keeps a retry from duplicating rows. PostgreSQL
							// also accepts COPY FREEZE only when the table was created or
							// truncated in the current transaction.
							truncateStmt.executeUpdate("TRUNCATE " + resolvedTableName);
							destCount = destCopyManager.copyIn("COPY " + resolvedTableName + " FROM STDIN WITH FREEZE;", freader);
							destConnection.commit();
						}
					}
					catch (Exception ex) {
						// Only SQL errors trigger a rollback, and non-SQL errors such as file I/O
						// simply end the attempt.
						if(ex instanceof SQLException) {
							destConnection.rollback();
						}
						LOGGER.log(Level.SEVERE, "Exception occurred while migrating data of table " + tableName, ex);
						return false;
					}
					// A count mismatch is caught only after the commit. A retry then truncates
					// again before reloading.
					if(sourceCount !=  destCount) {
						LOGGER.log(Level.SEVERE, "Inconsistent data migration in table {0} Source row count = {1} :: Destination row count = {2}", new Object[] {tableName, sourceCount, destCount});
						return false;
					}
					DeleteUtil.delete(dataFile);
					return true;
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while migrating data of table " + tableName, e);
				return false;
			}
			finally {
				// The temp file is removed whatever the outcome, so a retry starts by writing a
				// fresh file.
				if(dataFile.toFile().exists()) {
					DeleteUtil.delete(dataFile);
				}
			}
		
		}
		/**
		 * "sales.orders" becomes "sales"."orders". A name with no dot, or with more than one dot
		 * such as "a.b.c", is quoted whole as one identifier.
		 */
		private String resolveTableName(String tableName) {
			if(tableName.contains(".")) {
				String[] split = tableName.split("\\.");
				if(split.length == 2) {
					return "\"" + split[0] + "\".\"" + split[1] + "\"";
				}
				else {
					return "\"" + tableName + "\"";
				}
			}
			else {
				return "\"" + tableName + "\"";
			}
			
		}
	}
}
