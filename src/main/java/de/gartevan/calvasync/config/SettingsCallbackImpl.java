package de.gartevan.calvasync.config;

import de.gartevan.calvasync.ui.view.SettingsCallback;

/**
 * The Class SettingsCallbackImpl.
 */
public class SettingsCallbackImpl implements SettingsCallback {

    /** The accepted. */
    private boolean accepted;


    /**
     * Instantiates a new settings callback impl.
     */
    public SettingsCallbackImpl() {

    }


    /**
     * Settings closed.
     *
     * @param accepted the accepted
     */
    @Override
    public void settingsClosed(final boolean accepted) {
        // Keeps only the last reported value; isAccepted is false until this is called.
        this.accepted = accepted;
    }


    /**
     * Checks if is accepted.
     *
     * @return true, if is accepted
     */
    public boolean isAccepted() {
        return this.accepted;
    }

}
