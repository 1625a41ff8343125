/*
 * Holds the URL and lifetime that a message carries for one service; the authentication blocks
 * passed in are not stored.
 */
package us.quadenia.slp;

import java.util.Vector;

/**
 * A URL entry of an SLP message: a URL with its lifetime in seconds.
 */
public class URLEntry {
    private int _lifetime;
    private String _url;

    /**
     * @param authBlocks the URL authentication blocks; none are sent.
     */
    public URLEntry(int lifetime, String url, Vector authBlocks) {
        _lifetime = lifetime;
        _url = url;
    }

    public int getLifetime() {
        return _lifetime;
    }

    public String getURL() {
        return _url;
    }
}
