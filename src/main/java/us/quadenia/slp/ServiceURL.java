/*
 * Pairs a URL string with a lifetime, derives the service type from the URL, and builds the URL
 * entry a message carries. Equality and hashing use only the URL text, case-sensitive, so two URLs
 * that differ only in lifetime are equal.
 */
package us.quadenia.slp;

/**
 * A service URL, such as <code>service:printer:lpr://host:515</code>, with its lifetime in
 * seconds.
 */
public class ServiceURL {
    private String _url;
    private int _lifetime;

    public ServiceURL(String url, int lifetime) {
        _url = url;
        _lifetime = lifetime;
    }

    /**
     * @return the part before "://".
     */
    public ServiceType getServiceType() {
        int i = _url.indexOf("://");
        return new ServiceType(i >= 0 ? _url.substring(0, i) : _url);
    }

    public int getLifetime() {
        return _lifetime;
    }

    /**
     * @return the URL entry that a message carries for this URL.
     */
    public URLEntry getURLEntry() {
        return new URLEntry(_lifetime, _url, null);
    }

    public boolean equals(Object o) {
        return o instanceof ServiceURL && _url.equals(o.toString());
    }

    public int hashCode() {
        return _url.hashCode();
    }

    public String toString() {
        return _url;
    }
}
