package de.gartevan.calvasync.index;

import de.gartevan.calvasync.util.Constants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Creates a database connection for simple index requests. Connects to an embedded Apache Derby database.
 */
public class DBConnection {
  private static final Logger log = Logger.getLogger(DBConnection.class);

  private static final String PROTOCOL = "jdbc:derby:";

  /**
   * URL for database connection.
   */
  private final String databaseURL;

  private final DBConnectionAction dbConnectionAction;

  private final DBConnectionIndex dbConnectionIndex;

  /**
   * Initializes database connection.
   *
   * @throws DatabaseInitializationException
   *           if database could not be initialized
   */
  public DBConnection() throws DatabaseInitializationException {
    // Uses the application configuration directory as the database location.
    this(Constants.CONFIG_PATH);
  }

  /**
   * Initializes database connection.
   *
   * @param localpath
   *          to save database on
   * @throws DatabaseInitializationException
   *           if database could not be initialized
   */
  public DBConnection(final String localpath) throws DatabaseInitializationException {
    // Both helpers share this database directory, localpath + "/actiondb".
    databaseURL = localpath + "/actiondb";

    dbConnectionAction = new DBConnectionAction(databaseURL);
    dbConnectionIndex = new DBConnectionIndex(databaseURL);

    // Runs after both helpers exist, because checkTables delegates to them.
    setUp();
  }

  /**
   * Gets called at startup and checks configuration of derby and verifies that the necessary tables are present.
   */
  private void setUp() throws DatabaseInitializationException {
    // JVM-wide property, set before the tables are checked, so Derby writes its log to .calvasync
    // in the user's home.
    System.setProperty("derby.stream.error.file", System.getProperty("user.home") + "/.calvasync/derby.log");
    checkTables();
  }

  /**
   * Gracefully close database connection.
   */
  public void shutdown() {
    // Derby signals a completed shutdown by throwing an SQLException, so the catch branch is
    // reached on a normal shutdown too.
    try (final Connection conn = DriverManager.getConnection(PROTOCOL + databaseURL + ";shutdown=true");) {
      log.info("Shutting down database ...");
    } catch (final SQLException e) {
      log.warn("Problems with shutting down database.", e);
    }
  }

  /**
   * Gets the last actions from the database.
   * <p/>
   * @param count
   *          Number of actions to return.
   */
  public List<Action> getLastActions(int count) {
    return dbConnectionAction.getLastActions(count);
  }

  public Action getAction(String uuid) {
    return dbConnectionAction.getAction(uuid);
  }

  /**
   * ActionModel uses this for both new and changed actions.
   */
  public boolean insertUpdateAction(final Action action) {
    return dbConnectionAction.insertUpdateAction(action);
  }

  /**
   * Inserts an action into the database.
   * <p/>
   * @param action
   *          Action to insert.
   * @return {@code true} on success, {@code false} else.
   */
  public boolean insertAction(final Action action) {
    return dbConnectionAction.insertAction(action);
  }

  /**
   * Updates an action to an existing uuid.
   * <p/>
   * @param action
   *          Action to update.
   * @return {@link java.sql.PreparedStatement PreparedStatement} result of update.
   */
  public int updateAction(final Action action) {
    return dbConnectionAction.updateAction(action);
  }

  /**
   * Gets a listed IndexEntry from database.
   * <p/>
   * @param name
   *          Request specific {@link IndexEntry} with this.
   */
  public IndexEntry getIndexEntry(final String name) {
    return dbConnectionIndex.getIndexEntry(name);
  }

  public int deleteIndexEntry(final String name) {
    return dbConnectionIndex.deleteIndexEntry(name);
  }

  public int deleteIndexEntriesWithPrefix(String prefix) {
    return dbConnectionIndex.deleteIndexEntriesWithPrefix(prefix);
  }

  /**
   * Inserts or updates the given {@link IndexEntry IndexEntry} object in the database.
   * <p/>
   * @param indexEntry
   *          {@link IndexEntry IndexEntry} object to fill in database
   */
  public boolean writeIndexEntry(IndexEntry indexEntry) {
    return dbConnectionIndex.writeIndexEntry(indexEntry);
  }

  /**
   * Gets all index entries from the database.
   */
  public List<IndexEntry> getAllIndexEntries() {
    return dbConnectionIndex.getAllIndexEntries();
  }

  /**
   * Checks for existence of tables and creates them when necessary.
   *
   * @throws DatabaseInitializationException
   *           on error during creation of database tables
   */
  private void checkTables() throws DatabaseInitializationException {
    dbConnectionAction.checkActionTable();
    // The action table is checked before the index table; an error in either aborts construction
    // with DatabaseInitializationException.
    dbConnectionIndex.checkIndexTable();
  }

  public List<Action> getAllActions() {
    return dbConnectionAction.getAllActions();
  }

  /**
   * ActionModel.cleanup calls this hourly with a cutoff derived from the action threshold.
   */
  public void deleteActionsOlderThan(Date checkDate) {
    dbConnectionAction.deleteActionsOlderThan(checkDate);
  }
}
