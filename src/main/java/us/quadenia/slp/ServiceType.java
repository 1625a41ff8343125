/*
 * Wraps a service type string, extracts its naming authority, and compares types ignoring case;
 * hashCode lowercases so that equal types hash alike.
 */
package us.quadenia.slp;

/**
 * An SLP service type, such as <code>service:printer.acme:lpr</code>. Compared ignoring case.
 */
public class ServiceType {
    private String _type;

    public ServiceType(String type) {
        _type = type;
    }

    /**
     * @return the naming authority: "acme" for <code>service:printer.acme:lpr</code>, "" for the
     *         default one.
     */
    public String getNamingAuthority() {
        // Tracing "service:printer.acme:lpr": dropping the prefix gives "printer.acme:lpr", the
        // part before ':' is "printer.acme", and after its '.' comes "acme". "service:printer:lpr"
        // has no dot there, so its authority is "". The result keeps the type's own case.
        String s = _type.toLowerCase().startsWith("service:") ? _type.substring(8) : _type;
        int colon = s.indexOf(':');
        s = colon >= 0 ? s.substring(0, colon) : s;
        int dot = s.indexOf('.');
        return dot >= 0 ? s.substring(dot + 1) : "";
    }

    /**
     * @return <code>true</code> if the type has the default naming authority.
     */
    public boolean isNADefault() {
        return getNamingAuthority().equals("");
    }

    public boolean equals(Object o) {
        // Compares against the other object's toString, but only ServiceType instances can be
        // equal.
        return o instanceof ServiceType && _type.equalsIgnoreCase(o.toString());
    }

    public int hashCode() {
        return _type.toLowerCase().hashCode();
    }

    public String toString() {
        return _type;
    }
}
