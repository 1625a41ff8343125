/*
 * Holds, unchanged after construction, the address, scopes, attribute string and boot timestamp
 * taken from one DAAdvert; DAFinder compares the boot timestamps of successive adverts to spot
 * reboots.
 */
package us.quadenia.slp;

import us.quadenia.slp.misc.DAAddress;

/**
 * What a DAAdvert told of a directory agent.
 */
public class DAInfo {
    private DAAddress _daAddress;
    private ScopeList _scopeList;
    private String _attributes;
    private long _bootTimestamp;

    public DAInfo(DAAddress daAddress, ScopeList scopeList, String attributes, long bootTimestamp) {
        _daAddress = daAddress;
        _scopeList = scopeList;
        _attributes = attributes;
        _bootTimestamp = bootTimestamp;
    }

    public DAAddress getDAAddress() {
        return _daAddress;
    }

    public ScopeList getScopeList() {
        return _scopeList;
    }

    /**
     * @return <code>true</code> if the DA advertises <code>mesh-enhanced</code> (and not as false).
     */
    public boolean isMeshEnhanced() {
        // Case and spaces are removed before matching, so "Mesh-Enhanced = FALSE" counts as false.
        // The match is on a substring, so any attribute text containing mesh-enhanced counts as
        // well.
        String attributes = _attributes.toLowerCase().replace(" ", "");
        return attributes.contains("mesh-enhanced") && !attributes.contains("mesh-enhanced=false");
    }

    /**
     * @return the DA's stateless boot timestamp, in seconds.
     */
    public long getBootTimestamp() {
        return _bootTimestamp;
    }
}
