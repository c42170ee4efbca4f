package de.gartevan.calvasync.index;

public enum ActionLevel {
  TRACE(0),
  INFO(1), // normal functionality log
  ERROR(2); // log unexpected failures

  private final int level;

  private ActionLevel(final int level) {
    this.level = level;
  }

  /**
   * Checks whether {@link ActionLevel} is at least as important as the parameter.<br/>
   *
   * @param other
   *          to compare to.
   * @return true if {@link #getLevel()} >= {@link ActionLevel#getLevel()} from parameter, false else.
   */
  public boolean isAtLeast(ActionLevel other) {
    // Compares the numeric levels, so ERROR.isAtLeast(INFO) is true and TRACE.isAtLeast(INFO) is
    // false.
    return this.getLevel() >= other.getLevel();
  }

  /**
   * Returns a {@link ActionLevel} object from a supplied action name.
   *
   * @param actionName
   *          Name to check
   * @return Matching ActionLevel.
   */
  public static ActionLevel getLevelForAction(String actionName) {
    // Only BROWSE maps to TRACE; every other name, unknown ones included, maps to INFO. A null
    // name throws NullPointerException.
    if (actionName.equals(Action.BROWSE)) {
      return TRACE;
    } else {
      return INFO;
    }
  }

  public int getLevel() {
    return level;
  }
}
