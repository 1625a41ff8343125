/*
 * Walks an enumeration of DAInfos once, handing out each DA that serves at least one scope still
 * uncovered. After a DA answers, the caller marks its scopes covered with updateUncoveredScopes,
 * so later DAs that serve only those scopes are skipped.
 */
package us.quadenia.slp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Picks, in order, the DAs that serve a scope not yet covered.
 */
public class DASelector {
    private Enumeration _das;
    private Vector _uncovered;

    /**
     * @param das    the <code>DAInfo</code>s to choose from.
     * @param scopes the scopes to cover.
     */
    public DASelector(Enumeration das, ScopeList scopes) {
        _das = das;
        // A copy, so removing covered scopes leaves the caller's ScopeList as it was.
        _uncovered = new Vector(scopes.getScopeVector());
    }

    /**
     * @return the next DA that shares a scope not yet covered, or <code>null</code>.
     */
    public DAInfo getNextDA() {
        // The enumeration is consumed: a DA that is skipped or returned is never offered again,
        // and once every scope is covered each remaining DA is passed over and null is returned.
        while (_das.hasMoreElements()) {
            DAInfo da = (DAInfo) _das.nextElement();
            for (int i = 0; i < _uncovered.size(); i++) {
                if (da.getScopeList().hasScope((String) _uncovered.elementAt(i))) {
                    return da;
                }
            }
        }
        return null;
    }

    /**
     * Marks these scopes covered.
     */
    public void updateUncoveredScopes(ScopeList covered) {
        // Walking backwards keeps the indexes of the elements not yet visited valid while elements
        // are removed.
        for (int i = _uncovered.size() - 1; i >= 0; i--) {
            if (covered.hasScope((String) _uncovered.elementAt(i))) {
                _uncovered.removeElementAt(i);
            }
        }
    }
}
