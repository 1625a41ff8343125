/*
 * Holds a single registered flag, which callers set through setRegistered.
 */
package us.quadenia.slp.sa;

/**
 * Whether the services are registered with one DA.
 */
public class DARegistrationState {
    private boolean _registered;

    public void setRegistered(boolean registered) {
        _registered = registered;
    }
}
