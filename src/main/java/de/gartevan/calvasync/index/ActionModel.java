package de.gartevan.calvasync.index;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.SettingsModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.log4j.Logger;

@Singleton
public class ActionModel {
  private static final Logger log = Logger.getLogger(ActionModel.class);

  private static final int CLEANUP_INTERVAL_IN_MINUTES = 60;

  private static final int MAX_ACTIONS_IN_MEMORY = 1000;

  private final DBConnection dbConnection;

  /**
   * Newest first, with at most MAX_ACTIONS_IN_MEMORY entries; older actions remain in the
   * database.
   */
  private List<Action> actionList = new ArrayList<>();

  private final SettingsModel settings;

  @Inject
  public ActionModel(final DBConnection dbConnection, final SettingsModel settings) {
    this.settings = settings;
    if (dbConnection == null) {
      throw new IllegalArgumentException("DBConnection must not be null.");
    }

    this.dbConnection = dbConnection;
    try {
      // If loading fails the model starts empty instead of failing construction.
      actionList = dbConnection.getLastActions(MAX_ACTIONS_IN_MEMORY);
    } catch (Exception e) {
      log.error("Cannot load last actions for ActionModel", e);
      actionList = new ArrayList<>();
    }
    cleanupOldActionsEveryHour();
  }

  /**
   * Automatically remove old actions in a background thread every hour.
   */
  private void cleanupOldActionsEveryHour() {
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor((r) -> {
      final Thread thread = new Thread(r);
      // Daemon thread, so the hourly cleanup does not keep the JVM alive.
      thread.setDaemon(true);
      return thread;
    });

    // First run one minute after construction, then every 60 minutes.
    executor.scheduleAtFixedRate(this::cleanup, 1, CLEANUP_INTERVAL_IN_MINUTES, TimeUnit.MINUTES);
  }

  /**
   * Adds a new action to the front of the list and stores it in the database.
   */
  protected synchronized void addAction(final Action action) {
    if (action == null) {
      throw new IllegalArgumentException("Action must not be null.");
    }

    // Inserted at the front and saved to the database before trimming, so a trimmed action is only
    // dropped from memory.
    actionList.add(0, action);
    dbConnection.insertUpdateAction(action);
    // One add exceeds the cap by at most one entry, so removing the last (oldest) entry restores
    // it.
    if (actionList.size() > MAX_ACTIONS_IN_MEMORY) {
      actionList.remove(actionList.size() - 1);
    }
  }

  /**
   * Searches for an action with a specific uuid and returns it.
   *
   * @param uuid
   *          Unique id for desired Action.
   * @return Action if found, null if not.
   */
  public synchronized Action getAction(String uuid) {
    for (Action action : actionList) {
      if (action.getUuid().equals(uuid)) {
        return action;
      }
    }

    // Falls back to the database for actions trimmed from memory; returns null when neither has
    // the uuid.
    return dbConnection.getAction(uuid);
  }

  /**
   * Updates an existing action.
   *
   * @param action
   *          Action to update.
   */
  protected void updateAction(final Action action) {
    dbConnection.insertUpdateAction(action);
  }

  /**
   * Gets the immutable action list.
   */
  public synchronized List<Action> getActionList() {
    // Read-only copy taken under the lock, so callers can iterate it while other threads add or
    // remove actions.
    return Collections.unmodifiableList(new ArrayList<>(actionList));
  }

  /**
   * Remove old actions from the action list and the database.
   */
  public void cleanup() {
    log.debug("Cleaning up old actions.");
    try {
      final Calendar cal = Calendar.getInstance();
      final ConnectionSettings connectionSettings = settings.getConnectionSettings();
      if (connectionSettings != null) {
        // The threshold is in days: a threshold of 30 gives a cutoff of 30 days before now.
        // Without connection settings nothing is removed.
        cal.add(Calendar.DATE, connectionSettings.getActionThreshold() * -1);
        dbConnection.deleteActionsOlderThan(cal.getTime());
        removeOldActions(cal.getTime());
      }
    } catch (final Exception e) {
      log.error("Unable to clean up actions", e);
    }
  }

  private synchronized void removeOldActions(final Date date) {
    final Iterator<Action> iterator = actionList.iterator();
    while (iterator.hasNext()) {
      final Action action = iterator.next();
      // Removes only actions that started strictly before the cutoff; an action with a null start
      // date throws here, and cleanup logs it.
      if (action.getStartDate().before(date)) {
        iterator.remove();
      }
    }
  }
}
