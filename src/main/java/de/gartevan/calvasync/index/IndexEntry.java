package de.gartevan.calvasync.index;

import java.util.Date;

/**
 * One row of SYNCINDEX, keyed by objectName. The constructor takes objectName before objectId, the
 * reverse of the table's column order.
 */
public class IndexEntry {

  /**
   * Timestamp when the entry was added/updated to the index.
   */
  private Date indexChangeDate;

  /**
   * Timestamp when the file was changed before syncing
   */
  private Date lastChangeDate;

  /**
   * Name of the object.
   */
  private String objectName;
  /**
   * ID of the object.
   */
  private String objectId;
  /**
   * Checksum of the file (might be null for some file types).
   */
  private String checksum;

  public IndexEntry(Date indexChangeDate, Date lastChangeDate, String objectName, String objectId, String checksum) {
    this.indexChangeDate = indexChangeDate;
    this.lastChangeDate = lastChangeDate;
    this.objectName = objectName;
    this.objectId = objectId;
    this.checksum = checksum;
  }

  /**
   * Both dates must be non-null because getTime is called on them. The checksum is left out.
   */
  @Override
  public String toString() {
    return indexChangeDate.getTime() + ", " + objectName + ", " + lastChangeDate.getTime() + ", " + objectId;
  }

  public Date getIndexChangeDate() {
    return indexChangeDate;
  }

  public void setIndexChangeDate(Date indexChangeDate) {
    this.indexChangeDate = indexChangeDate;
  }

  public Date getLastChangeDate() {
    return lastChangeDate;
  }

  public void setLastChangeDate(Date lastChangeDate) {
    this.lastChangeDate = lastChangeDate;
  }

  public String getObjectName() {
    return objectName;
  }

  public void setObjectName(String objectName) {
    this.objectName = objectName;
  }

  public String getObjectId() {
    return objectId;
  }

  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  public String getChecksum() {
    return checksum;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }
}
