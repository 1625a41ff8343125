/*
 * Passes results from producer threads to a consumer. Producers call addElement and then
 * finishEnumeration, while the consumer blocks in hasMoreElements or nextElement until an element
 * or the finish arrives. Elements come out in the order they arrived.
 */
package us.quadenia.slp;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The results of a request as they arrive: <code>hasMoreElements</code> waits until an element
 * arrives or the enumeration is finished.
 */
public class ServiceLocationEnumeration implements Enumeration {
    private Vector _elements = new Vector();
    private boolean _finished;

    public synchronized void addElement(Object element) {
        _elements.addElement(element);
        notifyAll();
    }

    /**
     * Marks that no more elements will arrive.
     */
    public synchronized void finishEnumeration() {
        _finished = true;
        notifyAll();
    }

    public synchronized boolean hasMoreElements() {
        while (_elements.isEmpty() && !_finished) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupted wait ends the enumeration for this caller, even if more elements
                // might still come.
                return false;
            }
        }
        return !_elements.isEmpty();
    }

    public synchronized Object nextElement() {
        // Blocks the same way as hasMoreElements, and throws only once the enumeration is finished
        // with nothing left.
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        return _elements.remove(0);
    }
}
