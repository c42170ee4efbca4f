/*
 * Creates, finishes and records sync actions: each new or changed Action is written through
 * ActionModel and then pushed to every registered ActionListener. createAction and errorAction
 * return the new uuid, which a caller later passes to stopAction to close out a running action.
 */
package de.gartevan.calvasync.index;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.log4j.Logger;

/**
 * Controller to create new Actions which can be written into the index and displayed in the action log.
 */
@Singleton
public class ActionController {
  private static final Logger log = Logger.getLogger(ActionController.class);

  /**
   * Copy-on-write so listeners can be added from other threads while invokeListener is iterating.
   */
  private final List<ActionListener> listenerList = new CopyOnWriteArrayList<>();

  private final ActionModel actionModel;

  @Inject
  public ActionController(ActionModel actionModel) {
    this.actionModel = actionModel;
  }

  /**
   * Adds an observer for changes to the Action list.
   */
  public void addListener(ActionListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("Cannot add null listener to ActionController.");
    }
    listenerList.add(listener);
  }

  /**
   * Creates a new action, adds it to the action list and returns its uuid.
   */
  public String createAction(final String actionName, final String object, final String objectType,
      final String objectMime, final long objectSize,
      final Location location) {
    Action action = new Action(new Date(), actionName, object, objectType, objectMime, objectSize, location);
    actionModel.addAction(action);

    // Runs after addAction, so listeners only see actions the model already holds.
    invokeListener(action);

    return action.getUuid();
  }

  private void invokeListener(final Action action) {
    for (ActionListener actionObserver : listenerList) {
      // Each listener is isolated: an Exception is logged, the remaining listeners still run, and
      // the caller never sees it.
      try {
        actionObserver.actionUpdate(action);
      } catch (Exception e) {
        log.error("Error while updating action observer.", e);
      }
    }
  }

  public void stopAction(final String uuid, final double progress, final String comment, int statusCode) {
    Action action = actionModel.getAction(uuid);
    // An uuid unknown in memory and in the database throws here, outside the try, whereas failures
    // below are only logged.
    if (action == null) {
      throw new IllegalStateException("Action with id='" + uuid + "' not found, cannot stop it.");
    }

    try {
      action.setComment(comment);
      action.setProgress(progress);
      action.setEndDate(new Date());
      action.setStatusCode(statusCode);
      // A zero code leaves the name-based level, for example TRACE for a browse; any other code
      // forces ERROR.
      if (statusCode != Action.STATUS_CODE_OK) {
        action.setLevel(ActionLevel.ERROR);
      }

      actionModel.updateAction(action);
      invokeListener(action);
    } catch (final Exception e) {
      log.error("Error while stopping action", e);
    }
  }

  /**
   * Records a failure in one step as an already finished action: end date now, progress 0, empty
   * mime, size 0, and level ERROR even if statusCode is 0.
   */
  public String errorAction(final String actionName, final String object, final String objecttype, int statusCode,
      final String comment, final Location location) {
    Action action = new Action(new Date(), actionName, object, objecttype, "", 0, location);
    action.setProgress(0);
    action.setEndDate(new Date());
    action.setStatusCode(statusCode);
    action.setComment(comment);
    action.setLevel(ActionLevel.ERROR);

    actionModel.addAction(action);
    invokeListener(action);

    return action.getUuid();
  }
}
