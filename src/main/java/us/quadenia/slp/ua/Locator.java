/*
 * Defines the user agent's lookups: service URLs by type and predicate, service types by naming
 * authority, attributes of a URL or a type, and the known directory agents. Each lookup returns a
 * ServiceLocationEnumeration that fills as replies arrive, so reading it may block until the
 * request ends.
 */
package us.quadenia.slp.ua;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import us.quadenia.slp.ServiceLocationEnumeration;
import us.quadenia.slp.ServiceLocationException;
import us.quadenia.slp.ServiceType;
import us.quadenia.slp.ServiceURL;

/**
 * What a user agent offers: finding services, service types, attributes and DAs.
 */
public interface Locator {
    /**
     * @return the <code>ServiceURL</code>s found.
     */
    ServiceLocationEnumeration findServices(ServiceType type, Vector scopes, String predicate) throws ServiceLocationException;

    /**
     * @param authority "*" for all, "" for the default naming authority.
     * @return the <code>ServiceType</code>s found.
     */
    ServiceLocationEnumeration findServiceTypes(String authority, Vector scopes) throws ServiceLocationException;

    /**
     * @return the <code>ServiceLocationAttribute</code>s found.
     */
    ServiceLocationEnumeration findAttributes(ServiceURL url, Vector scopes, Vector attrIds) throws ServiceLocationException;

    /**
     * Asks by service type instead of by a single URL.
     */
    ServiceLocationEnumeration findAttributes(ServiceType type, Vector scopes, Vector attrIds) throws ServiceLocationException;

    /**
     * @return the known DAs, as <code>DAInfo</code>s.
     */
    Enumeration getListOfDAs();

    void resetLocator();

    Locale getLocale();
}
