/*
 * Holds a checked, duplicate-free list of scope names and answers questions about membership,
 * overlap and equality. The public constructor parses and checks text. intersect builds new lists
 * through the private constructor, which skips the check because its names come from a list that
 * was already checked. Membership, intersection and equality all compare names ignoring case,
 * while toString keeps the spelling and order in which names were first seen.
 */
package us.quadenia.slp;

import java.util.Vector;

/**
 * A list of SLP scopes. Scope names are compared ignoring case.
 */
public class ScopeList {
    /**
     * Any of these characters, or any control character below 0x20, makes a scope invalid.
     */
    private static final String RESERVED = "(),\\!<=>~;*+";

    /**
     * Names stay in insertion order, and hasScope keeps out repeats that differ only in case.
     */
    private Vector _scopes = new Vector();

    /**
     * @param scopes a comma-separated list; "" is the empty list.
     * @throws ServiceLocationException PARSE_ERROR when a scope holds a reserved character.
     */
    public ScopeList(String scopes) throws ServiceLocationException {
        // For "a, b ,A" the list is [a, b]: parts are trimmed, a repeat that differs only in case
        // is kept once, and empty parts such as those from "" or "a,,b" are dropped, so "" gives
        // an empty list.
        for (String s : scopes.split(",")) {
            s = s.trim();
            for (int i = 0; i < s.length(); i++) {
                // The character check runs before the duplicate test, so an invalid repeat still
                // throws.
                if (RESERVED.indexOf(s.charAt(i)) >= 0 || s.charAt(i) < 0x20) {
                    throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR, null);
                }
            }
            if (s.length() > 0 && !hasScope(s)) {
                _scopes.addElement(s);
            }
        }
    }

    private ScopeList(Vector scopes) {
        _scopes = scopes;
    }

    /**
     * @return the scope names, as Strings.
     */
    public Vector getScopeVector() {
        return _scopes;
    }

    /**
     * @return <code>true</code> if the list holds this scope.
     */
    public boolean hasScope(String scope) {
        for (int i = 0; i < _scopes.size(); i++) {
            if (scope.equalsIgnoreCase((String) _scopes.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return <code>true</code> if both lists hold a scope in common.
     */
    public boolean shareScopes(ScopeList other) {
        // Builds the full intersection and tests only its size.
        return intersect(other)._scopes.size() > 0;
    }

    /**
     * @return the scopes of this list that the other holds too.
     */
    public ScopeList intersect(ScopeList other) {
        Vector common = new Vector();
        for (int i = 0; i < _scopes.size(); i++) {
            if (other.hasScope((String) _scopes.elementAt(i))) {
                common.addElement(_scopes.elementAt(i));
            }
        }
        return new ScopeList(common);
    }

    /**
     * Two lists are equal when they have the same size and every scope of this one is in the
     * other, so order and case do not matter: "a,B" equals "b,A".
     */
    public boolean equals(Object o) {
        return o instanceof ScopeList && intersect((ScopeList) o)._scopes.size() == _scopes.size()
            && ((ScopeList) o)._scopes.size() == _scopes.size();
    }

    public int hashCode() {
        return toString().toLowerCase().hashCode();
    }

    /**
     * @return the comma-separated list.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < _scopes.size(); i++) {
            buffer.append(i > 0 ? "," : "").append(_scopes.elementAt(i));
        }
        return buffer.toString();
    }
}
