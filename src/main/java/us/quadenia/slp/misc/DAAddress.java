/*
 * Wraps a directory agent's InetAddress so that two wrappers are equal and hash alike exactly when
 * their addresses are equal, and renders it as a service URL.
 */
package us.quadenia.slp.misc;

import java.net.InetAddress;

/**
 * The address of a directory agent.
 */
public class DAAddress {
    private InetAddress _address;

    public DAAddress(InetAddress address) {
        _address = address;
    }

    public InetAddress getAddress() {
        return _address;
    }

    public boolean equals(Object o) {
        // Returns false for null or any non-DAAddress object before comparing the addresses.
        return o instanceof DAAddress && _address.equals(((DAAddress) o)._address);
    }

    public int hashCode() {
        return _address.hashCode();
    }

    /**
     * @return the DA's URL, <code>service:directory-agent://address</code>.
     */
    public String toString() {
        return "service:directory-agent://" + _address.getHostAddress();
    }
}
