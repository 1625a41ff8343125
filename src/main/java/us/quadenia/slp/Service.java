/*
 * Bundles a registered service URL with its attribute objects, a permanence flag and its creation
 * time, and renders the attributes as one comma-joined list.
 */
package us.quadenia.slp;

import java.util.Vector;

/**
 * A service registered with the service agent.
 */
public class Service {
    private ServiceURL _serviceURL;
    private Vector _attributes;
    private boolean _permanent;
    /**
     * Taken from the system clock when the object is built, so it records creation and not any
     * later refresh.
     */
    private long _receiptDate = System.currentTimeMillis();

    /**
     * @param attributes the <code>ServiceLocationAttribute</code>s of the service.
     * @param permanent  <code>true</code> if its lifetime does not run down.
     */
    public Service(ServiceURL serviceURL, Vector attributes, boolean permanent) {
        _serviceURL = serviceURL;
        _attributes = attributes;
        _permanent = permanent;
    }

    public String getURL() {
        return _serviceURL.toString();
    }

    public ServiceURL getServiceURL() {
        return _serviceURL;
    }

    public boolean isPermanent() {
        return _permanent;
    }

    /**
     * @return when the service was registered, in ms.
     */
    public long getReceiptDate() {
        return _receiptDate;
    }

    /**
     * @return the attributes as one SLP attribute list.
     */
    public String getAttributeList() {
        // Each attribute contributes its own toString, so a colour attribute and a keyword give
        // "(color=red,blue),duplex".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < _attributes.size(); i++) {
            buffer.append(i > 0 ? "," : "").append(_attributes.elementAt(i));
        }
        return buffer.toString();
    }
}
