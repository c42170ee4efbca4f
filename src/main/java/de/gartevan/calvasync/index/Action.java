/*
 * Mutable record of one sync operation, such as a browse, upload or delete on a file or folder,
 * holding its timing, size, progress, status code and log level. The constructor stamps a fresh
 * random uuid and picks the level from the action name. Setters later fill in the end date,
 * progress, status and comment as the action finishes. Instances are ordered by start date through
 * compare, and toString dumps every field by reflection.
 */
package de.gartevan.calvasync.index;

import de.gartevan.calvasync.util.DateFormatToStringStyleExtension;

import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Action implements Comparator<Action> {

  /**
   * Action names; ActionLevel.getLevelForAction maps only BROWSE to TRACE and maps every other
   * name, including unknown ones, to INFO.
   */
  public static final String BROWSE = "browse";

  public static final String DELETE = "delete";

  public static final String CREATE = "create";

  public static final String CLONE = "clone";

  public static final String UPLOAD = "upload";

  public static final String DOWNLOAD = "download";

  public static final String WRITE_INDEX = "writeindex";

  /**
   * Values for the object type field, distinguishing files from folders.
   */
  public static final String TYPEFILE = "file";

  public static final String TYPEFOLDER = "folder";

  /**
   * Zero means success; ActionController.stopAction raises the level to ERROR for any other code,
   * so every non-zero constant below marks a failure in the log.
   */
  public static final int STATUS_CODE_OK = 0;

  public static final int STATUS_CODE_INVALID_CHARACTER = 1000;

  public static final int STATUS_CODE_PATH_LENGTH_EXCEEDED = 1100;

  public static final int STATUS_CODE_FILE_CASE_SENSITIVE_CONFLICT = 1200;

  public static final int STATUS_CODE_FOLDER_CASE_SENSITIVE_CONFLICT = 1300;

  public static final int STATUS_CODE_UPLOAD_FILE_ERROR = 2000;

  public static final int STATUS_CODE_DOWNLOAD_FILE_ERROR = 2500;

  public static final int STATUS_CODE_DELETE_FOLDER_CONFLICT = 3000;

  public static final int STATUS_CODE_CREATE_FOLDER_CONFLICT = 3500;

  public static final int STATUS_CODE_PERMISSION_ERROR = 9000;

  public static final int STATUS_CODE_LOCAL_PERMISSION_ERROR = 9001;

  public static final int STATUS_CODE_BROWSE_ERROR = 9002;

  public static final int STATUS_CODE_REMOTE_STORAGE_ERROR = 9003;

  public static final int STATUS_CODE_LOCAL_FREE_SPACE_ERROR = 9004;

  public static final int STATUS_CODE_CONNECTION_EXCEPTION = 9005;

  public static final int STATUS_CODE_DELETED_MY_FILES = 9006;

  public static final int STATUS_CODE_DELETED_WORKSPACE = 9007;

  public static final int STATUS_CODE_TARGET_LOCKED = 9008;

  public static final int STATUS_CODE_UNKNOWN_ERROR = 9010;

  public static final int STATUS_CODE_FIRST_BROWSE_ERROR = 9011;

  private Date startDate;

  /**
   * Stays null until the action is stopped or recorded as an error.
   */
  private Date endDate;

  private String name;

  private String objectId;

  private String objecttype;

  private String objectmime;

  private long objectsize;

  private double progress;

  /**
   * Defaults to 0, which equals STATUS_CODE_OK, until a status is set.
   */
  private int statusCode;

  /**
   * Key by which ActionModel.getAction and ActionController.stopAction find this action again.
   */
  private String uuid;

  private String comment;

  private Location location;

  /**
   * Starts from the name-based level and may later be raised to ERROR; setLevel accepts any value,
   * so the level can also be lowered.
   */
  private ActionLevel level;

  /**
   * Creates an object representing an action.
   *
   * @param startDate
   *          The date the action was initiated.
   * @param name
   *          The name of the action to perform.
   * @param objectId
   *          The unique id of the object to perform action on.
   * @param objectType
   *          The type of object.
   * @param objectMime
   *          The mime type of the object.
   * @param objectSize
   *          The size of the object.
   * @param location
   *          The location this action was run on.
   */
  public Action(final Date startDate,
      final String name,
      final String objectId,
      final String objectType,
      final String objectMime,
      final long objectSize,
      final Location location) {
    this.location = location;
    // A new random uuid per construction, so two actions built with identical arguments still get
    // distinct keys.
    this.uuid = UUID.randomUUID().toString();
    this.startDate = startDate;
    this.name = name;
    this.objectId = objectId;
    objecttype = objectType;
    objectmime = objectMime;
    objectsize = objectSize;
    // The level derives from the name: "browse" gives TRACE and "upload" gives INFO; a null name
    // throws NullPointerException inside getLevelForAction because it calls equals on the name.
    setLevel(ActionLevel.getLevelForAction(name));
  }

  /**
   * Orders by start date ascending and ignores this instance, so any Action can serve as the
   * comparator; for example, starts at 10:00 and 10:05 return -1. Both start dates must be
   * non-null, or after throws NullPointerException.
   */
  @Override
  public int compare(final Action a, final Action b) {
    if (a.startDate.after(b.startDate)) {
      return 1;
    } else if (a.startDate.before(b.startDate)) {
      return -1;
    } else {
      return 0;
    }
  }

  public String getComment() {
    return comment;
  }

  public Date getEndDate() {
    return endDate;
  }

  public String getObjectmime() {
    return objectmime;
  }

  public String getName() {
    return name;
  }

  public String getObjectId() {
    return objectId;
  }

  public long getObjectsize() {
    return objectsize;
  }

  public double getProgress() {
    return progress;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public Date getStartDate() {
    return startDate;
  }

  public String getObjecttype() {
    return objecttype;
  }

  public String getUuid() {
    return uuid;
  }

  public void setComment(final String comment) {
    this.comment = comment;
  }

  public void setEndDate(final Date endDate) {
    this.endDate = endDate;
  }

  public void setObjectmime(final String objectmime) {
    this.objectmime = objectmime;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setObjectId(final String objectId) {
    this.objectId = objectId;
  }

  public void setObjectsize(final long objectsize) {
    this.objectsize = objectsize;
  }

  public void setProgress(final double progress) {
    this.progress = progress;
  }

  public void setStatusCode(final int statusCode) {
    this.statusCode = statusCode;
  }

  public void setStartDate(final Date startDate) {
    this.startDate = startDate;
  }

  public void setObjecttype(final String objecttype) {
    this.objecttype = objecttype;
  }

  public void setUuid(final String uuid) {
    this.uuid = uuid;
  }

  /**
   * Reflection lists every field, including location and level, formatted through
   * DateFormatToStringStyleExtension.
   */
  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, new DateFormatToStringStyleExtension());
  }

  public Location getLocation() {
    return location;
  }

  public void setLocation(Location location) {
    this.location = location;
  }

  public ActionLevel getLevel() {
    return level;
  }

  public void setLevel(ActionLevel level) {
    this.level = level;
  }
}
