/*
 * Holds, unchanged after construction, the timestamp and DA URL that MeshFwdExtension writes into
 * its single accept-id entry.
 */
package us.quadenia.slp;

/**
 * An accept id of the mesh-forwarding extension: when a DA accepted the registration, and the
 * DA's URL.
 */
public class AcceptID {
    private long _timestamp;
    private String _daURL;

    public AcceptID(long timestamp, String daURL) {
        _timestamp = timestamp;
        _daURL = daURL;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public String getDAURL() {
        return _daURL;
    }
}
