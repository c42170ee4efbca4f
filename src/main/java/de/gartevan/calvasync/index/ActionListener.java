package de.gartevan.calvasync.index;

/**
 * Observer for action model to listen to new or updated actions.
 */
@FunctionalInterface
public interface ActionListener {

  /**
   * Called when a new action has been created or updated.
   */
  void actionUpdate(Action action);

}
