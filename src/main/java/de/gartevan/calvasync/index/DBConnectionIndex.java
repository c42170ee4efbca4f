package de.gartevan.calvasync.index;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

// TODO: implement cachemanagement (delete old entries which are NOT in the root dirs anymore) WHERE
// lastchangedate < (NOW - 30 days) AND NOT (rootObjectname LIKE '<rootobjectname1>%' OR rootObjectname
// LIKE '<rootobjectname2>%')

public class DBConnectionIndex {

  private static final String PSTMT_DELIMITER = "= ?, ";
  private static final String FROM = " FROM ";
  private static final Logger log = Logger.getLogger(DBConnectionIndex.class);
  private static final String INDEX_TABLENAME = "SYNCINDEX";
  private static final String INDEX_CHANGEDATE = "indexchangedate";
  private static final String LAST_CHANGEDATE = "lastchangedate";
  private static final String OBJECTID = "objectid";
  private static final String OBJECTNAME = "objectname";
  private static final String CHECKSUM = "checksum";
  private static final String SELECT = "SELECT ";
  private final String databaseURL;

  public DBConnectionIndex(String databaseUrl) {
    this.databaseURL = databaseUrl;
  }

  /**
   * Reads out a specific IndexEntry from the database.
   *
   * @param name The name of the document ("rootdocument" in CMIS)
   * @return The specific DBentry
   */
  public IndexEntry getIndexEntry(String name) {
    // objectname is the primary key, so at most one row matches.
    final String sql = SELECT + INDEX_CHANGEDATE + "," + LAST_CHANGEDATE + "," + OBJECTNAME + "," + OBJECTID + "," + CHECKSUM
        + FROM + INDEX_TABLENAME + " WHERE " + OBJECTNAME + " = ?";

    try (Connection conn = StatementHelper.getConnection(this.databaseURL);
        PreparedStatement pstmt = conn.prepareStatement(sql)) {

      pstmt.setString(1, name);
      try (ResultSet rs = pstmt.executeQuery()) {
        // Returns null both when nothing matches and after a logged SQL error.
        if (rs.next()) {
          return new IndexEntry(
              rs.getTimestamp(INDEX_CHANGEDATE),
              rs.getTimestamp(LAST_CHANGEDATE),
              rs.getString(OBJECTNAME),
              rs.getString(OBJECTID),
              rs.getString(CHECKSUM)
          );
        } else {
          log.debug("getIndexEntry(): The object with the name '%s' could not be found. (result=null)".formatted(name));
        }
      }
    } catch (SQLException e) {
      log.error("getIndexEntry(name=" + name + ") Error while trying to read the IndexEntry objects:", e);
    }

    // return null if no DB entry was found
    return null;
  }

  public int deleteIndexEntry(String name) {
    final String sql = "DELETE FROM " + INDEX_TABLENAME + " WHERE " + OBJECTNAME + " = ?";
    try {
      // Returns the number of rows deleted, which is also 0 after a logged SQL error.
      return StatementHelper.executeUpdate(this.databaseURL, sql, name);
    } catch (SQLException e) {
      log.error("Unable to delete index entry with name " + name, e);
      return 0;
    }
  }

  public int deleteIndexEntriesWithPrefix(String prefix) {
    final String sql = "DELETE FROM " + INDEX_TABLENAME + " WHERE " + OBJECTNAME + " LIKE ?";
    try {
      // The prefix becomes a LIKE pattern. For example, "/docs" deletes "/docs/a.txt" and also
      // "/docs2". Any % or _ inside the prefix also acts as a wildcard.
      return StatementHelper.executeUpdate(this.databaseURL, sql, prefix + '%');
    } catch (SQLException e) {
      log.error("Unable to delete index entries with prefix " + prefix, e);
      return 0;
    }
  }

  /**
   * Inserts or updates one IndexEntry-object into the database.
   *
   * @param entry The DBentry to load into the database
   * @return success
   */
  public boolean writeIndexEntry(IndexEntry entry) {
    // Updates first and inserts only when no row matched. A failed update also returns 0 and falls
    // through to an insert.
    int count = updateIndexEntry(entry);
    if (count == 0) {
      return insertIndexEntry(entry);
    }
    return true;
  }

  /**
   * Finds all DBEntries.
   *
   * @return All DBEntries.
   */
  public List<IndexEntry> getAllIndexEntries() {
    final String sql = SELECT + INDEX_CHANGEDATE + "," + LAST_CHANGEDATE + "," + OBJECTNAME + "," + OBJECTID + "," + CHECKSUM
        + FROM + INDEX_TABLENAME;

    final List<IndexEntry> indexEntries = new ArrayList<>();

    try (Connection conn = StatementHelper.getConnection(this.databaseURL);
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql)) {
      while (rs.next()) {
        final IndexEntry indexEntry = new IndexEntry(
            rs.getTimestamp(INDEX_CHANGEDATE),
            rs.getTimestamp(LAST_CHANGEDATE),
            rs.getString(OBJECTNAME),
            rs.getString(OBJECTID),
            rs.getString(CHECKSUM)
        );
        indexEntries.add(indexEntry);
      }
    } catch (SQLException e) {
      // Errors are only logged, and the rows read before the failure are still returned.
      log.error("getAllIndexEntries() Fehler beim Auslesen der IndexEntry-Objekte:", e);
    }

    return indexEntries;
  }

  /**
   * Creates the tables "SYNCINDEX".
   *
   * @throws DatabaseInitializationException Exception thrown if the database failed to initialize
   */
  protected void checkIndexTable() throws DatabaseInitializationException {
    // insertIndexEntry binds its values in this column order, with objectid before objectname.
    final String sql =
        "CREATE TABLE "
            + INDEX_TABLENAME
            + " ( "
            + INDEX_CHANGEDATE
            + " TIMESTAMP NOT NULL, " // entry timestamp of the database entry (when entered/updated in index)
            + LAST_CHANGEDATE
            + " TIMESTAMP NOT NULL, " // change date of the object (this is totally complicated with different values
            // for Server/Client/different Servers...)
            + OBJECTID
            + " VARCHAR(40), " // objectID of the object (e.g. "workspace://SpacesStore/2eefc72b"..), needed for
            // downloading on change
            + OBJECTNAME
            + " VARCHAR(1024) NOT NULL, " // object file name
            + CHECKSUM
            + " VARCHAR(1024), " // e.g. MD5 checksum or null, needed to check if hashcode equals before downloading
            // the file
            + "PRIMARY KEY (" + OBJECTNAME + ") )";

    // check if the tables exist and if not run the create procedure
    try (Connection conn = StatementHelper.getConnection(this.databaseURL)) {
      boolean indexTableExist = false;
      // The table name is already upper case, matching how Derby stores unquoted identifiers in
      // schema APP.
      try (ResultSet rs = conn.getMetaData().getTables(null, "APP", INDEX_TABLENAME, null)) {
        indexTableExist = rs.next();
      }
      if (!indexTableExist) {
        log.info("Table 'SYNCINDEX' does NOT exist -> CREATE TABLE " + INDEX_TABLENAME + " ...");
        try (Statement stmt = conn.createStatement()) {
          stmt.execute(sql);
        }
      }
    } catch (SQLException e) {
      log.error("checkTables() : Error while creating the table '" + INDEX_TABLENAME + "'.", e);

      throw new DatabaseInitializationException(e);
    }
  }

  private boolean insertIndexEntry(IndexEntry entry) {
    // There is no column list, so values follow the CREATE TABLE order. That order puts objectid
    // before objectname, unlike the IndexEntry constructor.
    final String sqlInsert = "INSERT INTO " + INDEX_TABLENAME + " VALUES ( ?, ?, ?, ?, ?) ";

    try {
      // Both dates must be non-null: getTime is called on them, and both columns are NOT NULL.
      final Timestamp indexChangeDate = new Timestamp(entry.getIndexChangeDate().getTime());
      final Timestamp lastChangeDate = new Timestamp(entry.getLastChangeDate().getTime());
      StatementHelper.executeUpdate(this.databaseURL, sqlInsert,
          indexChangeDate, lastChangeDate, entry.getObjectId(), entry.getObjectName(), entry.getChecksum());
      return true;
    } catch (SQLException e) {
      log.error("IndexEntry object '" + entry.toString() + "' could not be written to the database.", e);
      return false;
    }
  }

  private int updateIndexEntry(IndexEntry entry) {
    int count = 0;
    // objectname appears twice: SET writes the same value back and WHERE matches it. An entry
    // cannot be renamed this way, because a changed name becomes a new row.
    final String sqlUpdate =
        "UPDATE " + INDEX_TABLENAME
            + " SET " + INDEX_CHANGEDATE + PSTMT_DELIMITER
            + LAST_CHANGEDATE + PSTMT_DELIMITER
            + OBJECTID + PSTMT_DELIMITER
            + OBJECTNAME + PSTMT_DELIMITER
            + CHECKSUM
            + "= ? WHERE " + OBJECTNAME + " = ? ";

    try {
      final Timestamp indexChangeDate = new Timestamp(entry.getIndexChangeDate().getTime());
      final Timestamp lastChangeDate = new Timestamp(entry.getLastChangeDate().getTime());

      count = StatementHelper.executeUpdate(this.databaseURL, sqlUpdate,
          indexChangeDate, lastChangeDate, entry.getObjectId(), entry.getObjectName(), entry.getChecksum(),
          entry.getObjectName());
    } catch (SQLException e) {
      log.error("IndexEntry object '" + entry.toString() + "' could not be written to the database.", e);
    }
    // 0 means either no row with this name or a failed statement.
    return count;
  }
}
