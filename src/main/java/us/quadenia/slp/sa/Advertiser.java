/*
 * Defines the service agent's operations: registering a ServiceURL, deregistering it, changing its
 * attributes, rebuilding the network parts, and listing the registered URLs. Attributes are
 * Vectors of ServiceLocationAttribute, and attribute ids are Vectors of ids. Errors surface as
 * ServiceLocationException.
 */
package us.quadenia.slp.sa;

import java.util.Locale;
import java.util.Vector;

import us.quadenia.slp.ServiceLocationEnumeration;
import us.quadenia.slp.ServiceLocationException;
import us.quadenia.slp.ServiceURL;

/**
 * What a service agent offers: registering services and listing them.
 */
public interface Advertiser {
    /**
     * Registers a service with its <code>ServiceLocationAttribute</code>s.
     */
    void register(ServiceURL url, Vector attributes, boolean permanent) throws ServiceLocationException;

    /**
     * In the tests, deregistering is what sends a SrvDeReg to a directory agent.
     */
    void deregister(ServiceURL url) throws ServiceLocationException;

    void addAttributes(ServiceURL url, Vector attributes) throws ServiceLocationException;

    void deleteAttributes(ServiceURL url, Vector attributeIds) throws ServiceLocationException;

    /**
     * Rebuilds the agent's network parts from the settings.
     */
    void resetAdvertiser() throws ServiceLocationException;

    /**
     * @return the <code>ServiceURL</code>s of a type registered in the given scopes.
     */
    ServiceLocationEnumeration getServices(String scopes, String type, String query);

    Locale getLocale();
}
