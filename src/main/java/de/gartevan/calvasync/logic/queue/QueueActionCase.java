/*
 * Lists the states an element can be in across the local side and the server, each tied to a fixed
 * case number.
 */
package de.gartevan.calvasync.logic.queue;

public enum QueueActionCase {

    ELEMENT_AVAILABLE_ON_BOTH_BUT_LOCAL_NEWER(1),
    ELEMENT_AVAILABLE_ON_BOTH_BUT_SERVER_NEWER(2),
    ELEMENT_AVAILABLE_ON_BOTH_BUT_BOTH_NEWER(3),
    ELEMENT_CREATED_ON_BOTH_BUT_LOCAL_NEWER(4),
    ELEMENT_CREATED_ON_BOTH_BUT_SERVER_NEWER(5),
    ELEMENT_CREATED_LOCAL(6),
    ELEMENT_CREATED_ON_SERVER(7),

    ELEMENT_AVAILABLE_LOCAL_BUT_DELETED_ON_SERVER(8),
    ELEMENT_AVAILABLE_ON_SERVER_BUT_DELETED_LOCAL(9),
    ELEMENT_AVAILABLE_ON_BOTH(10);

    /**
     * Numbers run from 1 to 10 and are set by hand, so they don't depend on declaration order.
     */
    private final int caseNumber;

    private QueueActionCase(final int caseNumber)
    {
        this.caseNumber = caseNumber;
    }

    public int getCaseNumber()
    {
        return this.caseNumber;
    }

}
