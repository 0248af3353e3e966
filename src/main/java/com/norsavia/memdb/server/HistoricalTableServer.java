package com.norsavia.memdb.server;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.jdbc.JdbcException;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.message.DbException;
import org.h2.mvstore.MVStoreException;

/**
 * Keeps one H2 database per application, with one table per historical table. The table holds a
 * BIGINT timestamp key plus one DOUBLE column per tag, named with a leading underscore.
 */
public class HistoricalTableServer implements AutoCloseable {

	// Constants
	private static final String JDBC_DRIVER = "org.h2.Driver";
	private static final String HISTORICAL_DB_FOLDER = "hist";
	private static final String TIMESTAMP_COLUMN_NAME = "_TIME";
	
	// Logger
	Logger logger;
	
	// Instance Variables
	private JdbcConnectionPool appConnectionPool;
	private final String appName;
	
	// Cached Values
	private final HashMap<String, String[]> tagLists;
	/**
	 * Every cache here is keyed by the cleaned, upper-case table name. The public methods that read
	 * or change them are synchronized, so threads of several clients take turns.
	 */
	private final HashMap<String, Integer> purgeRequestCounter;
	private final HashMap<String, String> insertSqlStmts;
	private final HashMap<String, String> deleteByRowsSqlStmts;
	private final HashMap<String, String> deleteByTimeSqlStmts;
	private final HashMap<String, String> readByTimeSqlStmts;
	private final HashMap<String, String> readByRowsSqlStmts;
	
	/**
	 * Creates a new HistoricalTableServer attached to the H2 database files for the given application
	 * @param appName String - The name of the application to create a historical database for
	 * @param logger Logger - Logger to use for events
	 */
	public HistoricalTableServer(String appName, Logger logger) {
		
		// Attached to the database provided
		this.appName = appName;
		
		// Store the logger
		this.logger = logger;
		
		// Initialize the cached values
		tagLists = new HashMap<String, String[]>();
		purgeRequestCounter = new HashMap<String, Integer>();
		insertSqlStmts = new HashMap<String, String>();
		deleteByRowsSqlStmts = new HashMap<String, String>();
		deleteByTimeSqlStmts = new HashMap<String, String>();
		readByTimeSqlStmts = new HashMap<String, String>();
		readByRowsSqlStmts = new HashMap<String, String>();
		
		// Initialize the database server
		try {
			// Load the h2 sql driver
			Class.forName(JDBC_DRIVER);
		} catch (Exception ex) {
			// A failed driver load is only logged, and construction continues with the pool setup.
			logger.fatal("Error loading H2 JDBC driver", ex);
		}
		
		// Setup the connection pool
		setupDbConnectionPool();
	}
	
	private void setupDbConnectionPool() {
		// Get the database file
		File dbFile = new File(getAppHistDbFolder(appName), "data");
		
		// Get the actual database URL
		this.appConnectionPool = JdbcConnectionPool.create("jdbc:h2:" + dbFile.getAbsolutePath() + ";IGNORECASE=TRUE", "sa", "");
	}

	@Override
	public void close() throws Exception {
		// Close our connections
		appConnectionPool.dispose();
	}
	
	/**
	 * Attempts to extract an H2 error code from the provided exception
	 * @param ex Exception - Any exception
	 * @return Integer - The H2 error code or -1 if no error codes were found
	 */
	public int getDbExceptionCode(Exception ex) {
		if(ex instanceof DbException) {
			return ((DbException)ex).getErrorCode();
		} else if(ex instanceof JdbcException) {
			return((JdbcException)ex).getErrorCode();
		} else if(ex instanceof MVStoreException) {
			return ((MVStoreException)ex).getErrorCode();
		}
		
		// No error code found
		return -1;
	}
	
	/**
	 * Attempts to recover the db in case of H2 database error
	 * @param errCode int - The error code to check
	 * @return True if the db was recovered or false if no recovery was needed
	 */
	public boolean checkAndRecoverDb(int errCode) {
		// H2 error codes that require the database files to be rebuilt
		if(errCode == 90030 ||
		   errCode == 90048 ||
		   errCode == 90049) {
			
			// NOTE: Do not allow other threads to try and test for recovery at the same time
			synchronized(this) {
				// Log it
				logger.error("Reseting historical db for application {} due to error", this.appName);
				
				// Close down all of the resources
				try {
					// The pool must be disposed before the files are deleted, and it is recreated
					// right after. Callers that get true can retry, but all stored history for the
					// application is gone.
					close();
				} catch(Exception unexpected) {
				}
				
				// Destroy all of the to clean things up
				deleteAppHistory();
				
				// Re-setup the connection pool
				setupDbConnectionPool();
				
				return true;
			}
		}
		
		// H2 doesn't need recovery
		return false;
	}
	
	/**
	 * Return the historical database folder for the given app
	 * @param appName String - The name of the app
	 * @return File - The folder containing the database files
	 */
	private File getAppHistDbFolder(String appName) {
		// Get the database folder
		File histDbPath = new File(PlatformSettings.GetDbDirectory(), HISTORICAL_DB_FOLDER);
		
		// Create it if it does not already exist
		if(!histDbPath.exists()) {
			histDbPath.mkdirs();
		}
		
		// Get the database path for the app
		File appDbPath = new File(histDbPath, toAlphaNumeric(appName));
		
		// Create it if it does not already exist
		if(!appDbPath.exists()) {
			appDbPath.mkdirs();
		}
		
		return appDbPath;
	}
	
	/**
	 * Return the tag / column names for a given table
	 * @param dbConn Connection - Active db connection to use
	 * @param tableName String - The name of the table. NOTE: This is not cleaned, only upper cased
	 * @return String[] - An array of tags (without the prefixed underscore)
	 * @throws SQLException Thrown on any SQL error
	 */
	private String[] getTableTags(Connection dbConn, String tableName) throws SQLException {
		// Return the tags from the cache if present
		String tableKey = tableName.toUpperCase();
		if(tagLists.containsKey(tableKey)) {
			return tagLists.get(tableKey);
		}
		
		// Get a listing of the columns for this table
		try(ResultSet curColsRS = dbConn.getMetaData().getColumns(null, null, tableKey, null)) {
			ArrayList<String> curCols = new ArrayList<>();
			while (curColsRS.next()) {
				String col = curColsRS.getString("COLUMN_NAME");
				
				// Skip the timestamp column
				if(TIMESTAMP_COLUMN_NAME.equals(col)) {
					continue;
				}
				
				// Trim off the underscore prefix
				curCols.add(col.substring(1));
			}

			String[] tags = curCols.toArray(new String[0]);
			// An empty array is cached when the table does not exist yet. It stays until
			// createOrUpdateTable clears this entry.
			tagLists.put(tableKey, tags);
			return tags;
		}
	}
	
	/**
	 * Creates a new historical table or updates the tags associated with an existing table
	 * @param tableName String - The name of the table to create or update
	 * @param tags String[] - The list of tags to attach to the table
	 * @throws SQLException Thrown on any SQL error
	 */
	public synchronized void createOrUpdateTable(String tableName, String[] tags) throws SQLException {
		// Clean the table and column names
		tableName = toAlphaNumeric(tableName).toUpperCase();
		for(int i = 0; i < tags.length; i++) {
			// This cleans the caller's array in place. Tags that become equal after cleaning and
			// upper-casing, such as "mw" and "MW", give a duplicate column name that the database
			// rejects.
			tags[i] = toAlphaNumeric(tags[i]).toUpperCase();
		}
		
		// Prepare the sql statements
		try(Connection conn = appConnectionPool.getConnection()) {
			
			// Get a listing of the tables
			boolean tableExists;
			try(ResultSet tablesRS = conn.getMetaData().getTables(null, null, tableName, null)) {
				tableExists = tablesRS.next();
			}
			if(tableExists) {

				// The table already exists
				// Get the current tags
				String[] curTags = getTableTags(conn, tableName);
				ArrayList<String> toDelete =  new ArrayList<>();
				ArrayList<String> toAdd =  new ArrayList<>();
				HashSet<String> curCols = new HashSet<String>(Arrays.asList(curTags));
				
				// Columns to add
				for(String tag : tags) {
					if(!curCols.contains(tag.trim())) {
						toAdd.add(tag.trim());
					}
				}
				
				// Column to remove
				for(String col : curCols) {
					// Need to drop?
					boolean keep = false;
					for(String tag : tags) {
						if(tag.trim().equals(col)) {
							keep = true;
							break;
						}
					}
					if(!keep) {
						toDelete.add(col);
					}
				}
				
				// Update the table structure
				try(Statement stmt = conn.createStatement()) {
					
					// Deleting columns
					if(!toDelete.isEmpty()) {
						StringBuilder dropSql = new StringBuilder();
						dropSql.append("ALTER TABLE ").append(tableName).append(" DROP COLUMN ( ");
						boolean first = true;
						for(String c : toDelete) {
							if(first) {
								first = false;
							} else {
								dropSql.append(", ");
							}
							
							dropSql.append("_").append(c);
						}
						dropSql.append(")");
						
						// Dropping a column discards all of its stored history.
						stmt.execute(dropSql.toString());
					}
					
					// Add columns
					if(!toAdd.isEmpty()) {
						StringBuilder addSql  = new StringBuilder();
						addSql.append("ALTER TABLE ").append(tableName).append(" ADD (");
						boolean first = true;
						for(String c : toAdd) {
							if(first) {
								first = false;
							} else {
								addSql.append(", ");
							}
							
							addSql.append("_").append(c).append(" DOUBLE");
						}
						addSql.append(")");
						stmt.execute(addSql.toString());
					}
				}
			} else {
				// Create the table 
				// this is a new table
				StringBuilder createSql = new StringBuilder();
				createSql.append("CREATE TABLE ").append(tableName).append("  (");
				// The timestamp is the primary key, so at most one row exists per timestamp.
				createSql.append(TIMESTAMP_COLUMN_NAME).append(" BIGINT PRIMARY KEY");
				for(String tag : tags) {
					createSql.append(", ");
					createSql.append("_").append(tag.trim()).append(" DOUBLE");
				}
				createSql.append(")");
				try(Statement stmt = conn.createStatement()) {
					stmt.execute(createSql.toString());
				}
			}

			// Clear any cached sql statements for this table
			tagLists.remove(tableName);
			insertSqlStmts.remove(tableName);
			deleteByRowsSqlStmts.remove(tableName);
			deleteByTimeSqlStmts.remove(tableName);
			readByTimeSqlStmts.remove(tableName);
			readByRowsSqlStmts.remove(tableName);
		}
	}
	
	/**
	 * Deletes a table from the database
	 * @param tableName String - The name of the table to delete
	 * @throws SQLException Thrown on any SQL error
	 */
	public void deleteTable(String tableName) throws SQLException {
		// Clean the table and column name
		tableName = toAlphaNumeric(tableName).toUpperCase();
		
		// Get a connection to the database
		try(Connection conn = appConnectionPool.getConnection()) {
			
			// Drop the table
			StringBuilder sql = new StringBuilder();
			sql.append("DROP TABLE ").append(tableName.toUpperCase());
			
			try(Statement stmt = conn.createStatement()) {
				stmt.execute(sql.toString());
			}
		}
	}
	
	/**
	 * Clears all of the data from a table
	 * @param tableName String - The name of the table to clear
	 * @throws SQLException Thrown on any SQL error
	 */
	public void clearTable(String tableName) throws SQLException {
		// Clean the table and column name
		tableName = toAlphaNumeric(tableName).toUpperCase();
		
		// Get a connection to the database
		try(Connection conn = appConnectionPool.getConnection()) {
			
			// Clear the table
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM ").append(tableName.toUpperCase());
			
			try(Statement stmt = conn.createStatement()) {
				stmt.execute(sql.toString());
			}
		}
	}
	
	/**
	 * Return the tag / column names for a given table
	 * @param tableName String - The name of the table
	 * @return String[] - An array of tags (without the prefixed underscore)
	 * @throws SQLException Thrown on any SQL error
	 */
	public synchronized String[] getTableTags(String tableName) throws SQLException {
		// Clean the table and column name
		tableName = toAlphaNumeric(tableName).toUpperCase();
		try (Connection conn = appConnectionPool.getConnection()) {
			// Get a listing of the tables
			boolean tableExists;
			try (ResultSet tablesRS = conn.getMetaData().getTables(null, null, tableName, null)) {
				tableExists = tablesRS.next();
			}
			if (tableExists) {

				// Return the correct tag list
				return getTableTags(conn, tableName);
			}

			// No list found
			return new String[0];
		}
	}
	
	/**
	 * Inserts a record into a historical table. If a record already exists for the given timestamp it will be replaced
	 * If the record limit or maximum record age is met that code will automatically be performed on insert
	 * @param tableName String - The name of the table to insert the record into
	 * @param timestamp long - The UTC timestamp the record was valid for
	 * @param values double[] - The values for each tag
	 * @param maxRows long - The maximum number of historical data rows to keep or -1 for no limit
	 * @param oldestTimestamp long - The oldest UTC timestamp to keep or -1 if no limit is placed on the age of historical records
	 * @throws SQLException
	 */
	public synchronized void appendToTable(String tableName, long timestamp, double[] values, long maxRows, long oldestTimestamp) throws SQLException {
		// Clean the table name
		tableName = toAlphaNumeric(tableName).toUpperCase();
		
		// Get our database connection
		try (Connection dbConn = appConnectionPool.getConnection()) {

			// Get the sql statement
			String sqlString;
			if (!insertSqlStmts.containsKey(tableName)) {
				// Need to generate a new one
				String[] tags = getTableTags(dbConn, tableName);
				
				// Construct the sql statement
				StringBuilder sql = new StringBuilder();
				// MERGE keyed on the timestamp column replaces an existing row with the same
				// timestamp instead of failing on the primary key.
				sql.append("MERGE INTO ").append(tableName).append(" ( ").append(TIMESTAMP_COLUMN_NAME);
				for (String tag : tags) {
					sql.append(", _").append(tag);
				}
				sql.append(") KEY (").append(TIMESTAMP_COLUMN_NAME).append(") ");
				sql.append("VALUES ( ?");
				for (String tag : tags) {
					sql.append(", ?");
				}
				sql.append(")");

				// Store thasql statement
				sqlString = sql.toString();
				insertSqlStmts.put(tableName, sqlString);
			} else {
				sqlString = insertSqlStmts.get(tableName);
			}

			// Execute our insert statement
			try (PreparedStatement stmt = dbConn.prepareStatement(sqlString)) {
				stmt.setLong(1, timestamp);

				// Set the values
				for (int i = 0; i < values.length; i++) {
					// Values are bound by position in the column order that getTableTags reports,
					// starting at parameter 2 after the timestamp. Callers must pass one value per
					// tag in that order.
					stmt.setDouble(i + 2, values[i]);
				}

				// Execute the insert statement
				stmt.executeUpdate();
			}

			// Check for table related submissions
			if (maxRows > 0 || oldestTimestamp > 0) {

				// Increment the request counter
				int counter = 0;
				if (purgeRequestCounter.containsKey(tableName)) {
					counter = purgeRequestCounter.get(tableName);
				}

				// Time to purge to save space?
				if (counter > 1000) {
					counter = 0;

					// Do the purging
					purgeTableRows(dbConn, tableName, maxRows, oldestTimestamp);
				} else {
					counter++;
				}

				// Store the incremented counter
				purgeRequestCounter.put(tableName, counter);
			}
		}
	}
	
	/**
	 * Removes any records from a table that are beyond the max number of rows to store or that were before a certain time stamp
	 * @param dbConn Connection - An active database connect to use
	 * @param tableName String - The clean and uppercase table name
	 * @param maxRows long - The maximum number of historical data rows to keep or -1 for no limit
	 * @param oldestTimestamp long - The oldest UTC timestamp to keep or -1 if no limit is placed on the age of historical records
	 * @throws SQLException Thrown on any SQL error
	 */
	private void purgeTableRows(Connection dbConn, String tableName, long maxRows, long oldestTimestamp) throws SQLException {
		// Clean the table name
		tableName = tableName.toUpperCase();
		
		// Purge all the things
		synchronized (dbConn) {
			// Purge by max num rows
			if (maxRows > 0) {
				String sqlString;
				if (!deleteByRowsSqlStmts.containsKey(tableName)) {
					// Construct the sql statement
					StringBuilder sql = new StringBuilder();
					sql.append("DELETE FROM ").append(tableName).append(" WHERE ").append(TIMESTAMP_COLUMN_NAME);
					sql.append(" <= (SELECT ").append(TIMESTAMP_COLUMN_NAME).append(" FROM ").append(tableName);
					// The subquery picks the timestamp at zero-based position maxRows in
					// newest-first order, and that row and all older ones are deleted, leaving the
					// maxRows newest. With timestamps 1 to 5 and maxRows 3, the order is
					// 5,4,3,2,1, offset 3 gives 2, and rows 1 and 2 go. With maxRows rows or fewer
					// the subquery is empty, so nothing is deleted.
					sql.append(" ORDER BY ").append(TIMESTAMP_COLUMN_NAME).append(" DESC LIMIT 1 OFFSET ? )");

					// Save it to the cache
					sqlString = sql.toString();
					deleteByRowsSqlStmts.put(tableName, sqlString);
				} else {
					sqlString = deleteByRowsSqlStmts.get(tableName);
				}

				// Execute our purging logic
				try (PreparedStatement purgeStmt = dbConn.prepareStatement(sqlString)) {
					purgeStmt.setLong(1, maxRows);
					purgeStmt.executeUpdate();
				}
			}

			// Purge by max record timestamp
			if (oldestTimestamp > 0) {
				String sqlString;
				if (!deleteByTimeSqlStmts.containsKey(tableName)) {
					// Construct the sql statement
					StringBuilder sql = new StringBuilder();
					sql.append("DELETE FROM ").append(tableName).append(" WHERE ").append(TIMESTAMP_COLUMN_NAME);
					// Strictly older rows are removed, so a row exactly at oldestTimestamp is
					// kept.
					sql.append(" < ?");

					// Save it to the cache
					sqlString = sql.toString();
					deleteByTimeSqlStmts.put(tableName, sqlString);
				} else {
					sqlString = deleteByTimeSqlStmts.get(tableName);
				}

				// Execute our purging logic
				try (PreparedStatement purgeStmt = dbConn.prepareStatement(sqlString)) {
					purgeStmt.setLong(1, oldestTimestamp);
					purgeStmt.executeUpdate();
				}
			}
		}
	}

	/**
	 * Reads a collection of historical values from a table
	 * @param tableName String - The name of the cable to read from
	 * @param startTime long - The timestamp of the oldest record to return (inclusive)
	 * @param endTime long - The timestamp of the newest record to return (inclusive) or 0 if now
	 * @return HistoricalTableDataSet - The data set resulting from the query
	 * @throws SQLException Thrown on any SQL error
	 */
	public synchronized HistoricalTableDataSet readTable(String tableName, long startTime, long endTime) throws SQLException {
		// Clean the table name
		tableName = toAlphaNumeric(tableName).toUpperCase();
		
		// Setup the return value
		HistoricalTableDataSet retval = new HistoricalTableDataSet();
		
		// Get a connection to the database
		try(Connection dbConn = appConnectionPool.getConnection()) {
			// Get the tag list for this table
			retval.tags = getTableTags(dbConn, tableName);
			
			// Get the sql statement
			String sqlString;
			if(!readByTimeSqlStmts.containsKey(tableName)) {
				// Need to generate a new one
				
				// Construct the sql statement
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT ").append(TIMESTAMP_COLUMN_NAME);
				for(String tag : retval.tags) {
					sql.append(", ").append("_").append(tag);
				}
				sql.append(" FROM ").append(tableName).append(" WHERE ");
				sql.append(TIMESTAMP_COLUMN_NAME).append(" >= ? AND ").append(TIMESTAMP_COLUMN_NAME).append(" <= ?");
				sql.append(" ORDER BY ").append(TIMESTAMP_COLUMN_NAME).append(" DESC ");

				// Save it to the cache
				sqlString = sql.toString();
				readByTimeSqlStmts.put(tableName, sqlString);
			} else {
				sqlString = readByTimeSqlStmts.get(tableName);
			}

			// Execute the query
			try (PreparedStatement stmt = dbConn.prepareStatement(sqlString)) {
				// Get the values for the where clause
				stmt.setLong(1, startTime);
				// An endTime of 0 means the current time in milliseconds, so the bounds assume
				// millisecond timestamps. Rows come back newest first.
				stmt.setLong(2, (endTime == 0 ? System.currentTimeMillis() : endTime));
				
				try(ResultSet rs = stmt.executeQuery()) {
					// Store all of the returned records
					ArrayList<HistoricalTableRow> records = new ArrayList<>();
					
					// Fill the result set
					while(rs.next()) {
						HistoricalTableRow row = new HistoricalTableRow();
						row.timestamp = rs.getLong(1);
						row.values = new double[retval.tags.length];
						for(int i = 0; i < row.values.length; i++) {
							row.values[i] = rs.getDouble(i + 2);
							if(rs.wasNull()) {
								// Columns added after a row was written are NULL for that row.
								// They come back as -99999.0 rather than 0.
								row.values[i] = -99999.0;
							}
						}
						
						// Store it
						records.add(row);
					}
					
					// Store it
					retval.rows = records.toArray(new HistoricalTableRow[0]);
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Reads a collection of historical values from a table
	 * @param tableName String - The name of the cable to read from
	 * @param numRecentRows int - The number of most recent rows to return
	 * @return HistoricalTableDataSet - The data set resulting from the query
	 * @throws SQLException Thrown on any SQL error
	 */
	public synchronized HistoricalTableDataSet readTable(String tableName, int numRecentRows) throws SQLException {
		// Clean the table name
		tableName = toAlphaNumeric(tableName).toUpperCase();
		
		// Setup the return value
		HistoricalTableDataSet retval = new HistoricalTableDataSet();
		
		// Get a connection to the database
		try(Connection dbConn = appConnectionPool.getConnection()) {
			// Get the tag list for this table
			retval.tags = getTableTags(dbConn, tableName);
			
			// Get the sql statement
			String sqlString;
			if(!readByRowsSqlStmts.containsKey(tableName)) {
				// Need to generate a new one

				// Construct the sql statement
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT ").append(TIMESTAMP_COLUMN_NAME);
				for(String tag : retval.tags) {
					sql.append(", ").append("_").append(tag);
				}
				sql.append(" FROM ").append(tableName).append(" ORDER BY ").append(TIMESTAMP_COLUMN_NAME).append(" DESC ");
				// A limit larger than the table returns every row, newest first.
				sql.append("LIMIT ?");

				// Save it to the cache
				sqlString = sql.toString();
				readByRowsSqlStmts.put(tableName, sqlString);
			} else {
				sqlString = readByRowsSqlStmts.get(tableName);
			}

			// Execute the query
			try (PreparedStatement stmt = dbConn.prepareStatement(sqlString)) {
				// Get the values for the limit clause
				stmt.setInt(1, numRecentRows);
				
				try(ResultSet rs = stmt.executeQuery()) {
					// Store all of the returned records
					ArrayList<HistoricalTableRow> records = new ArrayList<>();
					
					// Fill the result set
					while(rs.next()) {
						HistoricalTableRow row = new HistoricalTableRow();
						row.timestamp = rs.getLong(1);
						row.values = new double[retval.tags.length];
						for(int i = 0; i < row.values.length; i++) {
							row.values[i] = rs.getDouble(i + 2);
							if(rs.wasNull()) {
								row.values[i] = -99999.0;
							}
						}
						
						// Store it
						records.add(row);
					}
					
					// Store it
					retval.rows = records.toArray(new HistoricalTableRow[0]);
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Removes all of the historical data from the instance database. THE SQL CONNECTION WILL BE CLOSED AND THIS OBJECT CAN NO LONGER BE USED.
	 */
	public void deleteAppHistory() {
		// Close the connections to the database files
		try {
			// The files cannot be removed while the pool holds them open. After this the pool
			// stays disposed unless setupDbConnectionPool runs again, as checkAndRecoverDb does.
			close();
		} catch(Exception ex) {
		}
		// Get a reference to the folder holding the database files
		File folder = getAppHistDbFolder(this.appName);
		// getAppHistDbFolder creates the folder when absent, so this check fails only if that
		// creation failed.
		if(folder.exists()) {
			// Delete the folder contents
			try {
				FileUtils.deleteFolder(folder);
			} catch (IOException ex) {
				logger.error("Unable to clear db files for application {}", this.appName);
				logger.error(ex);
			}
		}
	}
	
	/**
	 * Cleans up a string so it only includes letters and numbers. Invalid values are changed to underscores
	 * @param value String - The string to clean
	 * @return String - The trimmed and cleaned string
	 */
	private static String toAlphaNumeric(String value) {
		// Trimming runs before the replacement, so outer spaces are removed while inner ones
		// become underscores: " NOx-1 " gives "NOx_1".
		return value.trim().replaceAll("[^a-zA-Z0-9]", "_");
	}
	
	/**
	 * Main method used for testing
	 */
	public static final void main(String[] args) {
		// Table properties
		String appName = "My Test App 10020";
		String tableName = "MyTable";
		String[] tags = new String[] { "MW", "O2", "C", "NOx", "Damper_Temp_10" };
		double[] values = new double[] { 1.00, 2.00, 3.00, 4.00, 5.0 }; 
		
		// Setup our historical server
		HistoricalTableServer server = new HistoricalTableServer("TestApp", LogManager.getLogger(HistoricalTableServer.class));
	
		try {
			// Create a test table
			server.createOrUpdateTable(tableName, tags);
			
			// Update the same table
			tags[1] = "CO2";
			// The second call drops _O2 and _C and adds _CO2 and _CO, while the other columns keep
			// their data.
			tags[2] = "CO";
			server.createOrUpdateTable(tableName, tags);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
