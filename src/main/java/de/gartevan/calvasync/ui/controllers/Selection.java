package de.gartevan.calvasync.ui.controllers;

import java.util.Collections;
import java.util.Set;

/**
 * Container for selected and non-selected paths.
 */
public class Selection {

    /**
     * Both sets are kept as given, so changes the caller makes later show through the getters.
     */
    private final Set<String> selectedPaths;
    private final Set<String> nonSelectedPaths;

    /**
     * Creates a Selection from the given set of selected and non-selected paths.
     * @param selectedPaths Set of selected paths.
     * @param nonSelectedPaths Set of non-selected paths.
     */
    public Selection(Set<String> selectedPaths, Set<String> nonSelectedPaths) {
        this.selectedPaths = selectedPaths;
        this.nonSelectedPaths = nonSelectedPaths;
    }

    public Selection() {
        // The no-argument form holds immutable empty sets; adding through the getters throws
        // UnsupportedOperationException.
        selectedPaths = Collections.emptySet();
        nonSelectedPaths = Collections.emptySet();
    }

    public Set<String> getSelectedPaths() {
        return selectedPaths;
    }

    public Set<String> getNonSelectedPaths() {
        return nonSelectedPaths;
    }
}
